package com.zalvazo.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

/**
 * Primary command block. The minimum target is the theme's hitMin in both dimensions.
 * While loading, the button is disabled and shows a progress indicator.
 */
@Composable
fun PrimaryButton(
    label: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val local = localTheme.current
    // Loading overrides enabled, so a pending action can't be clicked again; enabled = true with
    // loading = true still gives a disabled button.
    val effectiveEnabled = enabled && !loading
    // The disabled colors match the enabled ones, so a loading or disabled button keeps the accent
    // look and only the click is blocked.
    Button(
        onClick = onClick,
        modifier =
            Modifier
                .fillMaxWidth()
                .sizeIn(minWidth = local.hitMin.dp, minHeight = local.hitMin.dp),
        enabled = effectiveEnabled,
        shape = RoundedCornerShape(local.radius.inner.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = local.accentSolid,
                contentColor = local.onAccent,
                disabledContainerColor = local.accentSolid,
                disabledContentColor = local.onAccent,
            ),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(local.space.s2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (loading) {
                // The indicator gets onAccent, the same color as the label, so it stays visible on
                // the accentSolid container.
                CircularProgressIndicator(color = local.onAccent)
            }
            Text(
                text = label,
                style = TypeStep.TITLE.typeStyle(),
            )
        }
    }
}
