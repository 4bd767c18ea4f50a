#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by maven-antrun in generate-sources.

1. Copies src/main/java to target/app-src, leaving out the files that README.md lists under
   "Files left out of the build".
2. Unpacks the AARs that maven-dependency-plugin copied (target/aars/main, target/aars/test):
   their classes.jar and libs/*.jar go into target/classes (test-only AARs into
   target/test-classes), their res folders into target/aar-res with two rewrites Debian's
   API-29 aapt needs.
3. Merges the libraries' manifest entries into the app's manifest.
4. Runs aapt: R.java for the app and each library package, and the resources package.
5. Writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def left_out():
    """The paths README.md lists as `- `src/main/java/...`: why` under its left-out heading."""
    paths, inside = set(), False
    for line in open(os.path.join(base, 'README.md'), encoding='utf-8'):
        if line.startswith('## '):
            inside = line.strip() == '## Files left out of the build'
        elif inside:
            m = re.match(r'- `(src/main/java/[^`]+)`', line)
            if m:
                paths.add(m.group(1))
    return paths


def copy_sources():
    out = os.path.join(target, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    skip = left_out()
    src = os.path.join(base, 'src/main/java')
    for root, _, files in os.walk(src):
        for f in files:
            path = os.path.join(root, f)
            rel = os.path.relpath(path, base)
            if rel in skip:
                continue
            dest = os.path.join(out, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('/') or name == 'META-INF/MANIFEST.MF' or name.startswith('META-INF/versions/'):
                continue
            z.extract(name, into)


def unpack_aars():
    """Returns (name, folder) of every AAR, main ones first."""
    main = set(os.listdir(os.path.join(target, 'aars/main')))
    everything = sorted(os.listdir(os.path.join(target, 'aars/test')))
    aars = []
    for name in sorted(main) + [n for n in everything if n not in main]:
        folder = os.path.join(target, 'aar', name[:-4])
        classes = os.path.join(target, 'classes' if name in main else 'test-classes')
        stamp = os.path.join(folder, '.unpacked')
        if not os.path.exists(stamp) or not os.path.exists(classes):
            shutil.rmtree(folder, ignore_errors=True)
            sub = 'main' if name in main else 'test'
            with zipfile.ZipFile(os.path.join(target, 'aars', sub, name)) as z:
                z.extractall(folder)
            jars = [os.path.join(folder, 'classes.jar')]
            libs = os.path.join(folder, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
            for jar in jars:
                if os.path.exists(jar):
                    unpack_jar(jar, classes)
            rewrite_res(folder)
            open(stamp, 'w').close()
        aars.append((name, folder))
    return aars


def rewrite_res(folder):
    res = os.path.join(folder, 'res')
    if not os.path.isdir(res):
        return
    for root, _, files in os.walk(res):
        if not os.path.basename(root).startswith('values'):
            continue
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr name="android:lStar"\s*/>', '', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def merge_manifests(aars):
    tree = ET.parse(os.path.join(base, 'src/main/AndroidManifest.xml'))
    root = tree.getroot()
    app = root.find('application')
    package = root.get('package')
    have = {(e.tag, e.get('{%s}name' % ANDROID)) for e in list(root) + list(app)}
    packages = []
    for _, folder in aars:
        path = os.path.join(folder, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        lib = ET.parse(path).getroot()
        r_txt = os.path.join(folder, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(lib.get('package'))
        entries = [(root, e) for e in lib if e.tag in ('uses-permission', 'queries')]
        lib_app = lib.find('application')
        if lib_app is not None:
            entries += [(app, e) for e in lib_app]
        for parent, e in entries:
            key = (e.tag, e.get('{%s}name' % ANDROID))
            if key in have and e.tag != 'queries':
                # A component several libraries declare (androidx.startup's provider) gathers
                # the meta-data of each, as the Android manifest merger does.
                same = next((x for x in parent if (x.tag, x.get('{%s}name' % ANDROID)) == key), None)
                if same is not None:
                    names = {c.get('{%s}name' % ANDROID) for c in same}
                    same.extend(clean(c, package) for c in e if c.get('{%s}name' % ANDROID) not in names)
                continue
            have.add(key)
            parent.append(clean(e, package))
    out = os.path.join(target, 'android/AndroidManifest.xml')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out, packages


def clean(element, package):
    for e in element.iter():
        for k in list(e.attrib):
            if k.startswith('{%s}' % TOOLS):
                del e.attrib[k]
            else:
                e.attrib[k] = e.attrib[k].replace('${applicationId}', package)
    return element


def aapt(aars, manifest, packages):
    r_dir = os.path.join(target, 'generated-sources/r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', os.path.join(base, 'src/main/res')]
    for _, folder in aars:
        if os.path.isdir(os.path.join(folder, 'res')):
            cmd += ['-S', os.path.join(folder, 'res')]
    cmd += ['-J', r_dir, '--extra-packages', ':'.join(sorted(set(packages))),
            '-F', os.path.join(target, 'android/resources.ap_')]
    subprocess.run(cmd, check=True)


def test_config(manifest):
    folder = os.path.join(target, 'test-classes/com/android/tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'android/resources.ap_'))
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_custom_package=com.zalvazo\n')


copy_sources()
aars = unpack_aars()
manifest, packages = merge_manifests(aars)
aapt(aars, manifest, packages)
test_config(manifest)
