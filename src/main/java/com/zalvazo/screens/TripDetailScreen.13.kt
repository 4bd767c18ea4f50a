package com.zalvazo.screens
