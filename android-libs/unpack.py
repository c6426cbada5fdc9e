#!/usr/bin/env python3
"""Puts the copied AARs on the class path: extracts each one's classes (classes.jar and libs/*.jar,
META-INF/*.kotlin_module included) into target/classes, and writes and compiles its R class from
R.txt, in the package its AndroidManifest.xml names. Every resource gets one 0x7fTTNNNN id, shared
by all libraries that declare it, as in a merged app."""
import glob, io, os, re, subprocess, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, 'classes')
source = os.path.join(target, 'r-src')
types, ids, packages = {}, {}, {}


def res_id(kind, name):
    if (kind, name) not in ids:
        number = types.setdefault(kind, len(types) + 1)
        count = sum(1 for k in ids if k[0] == kind)
        ids[(kind, name)] = 0x7f000000 | number << 16 | count
    return ids[(kind, name)]


for path in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    with zipfile.ZipFile(path) as aar:
        names = aar.namelist()
        for inner in [n for n in names if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
            zipfile.ZipFile(io.BytesIO(aar.read(inner))).extractall(classes)
        if 'R.txt' not in names:
            continue
        manifest = aar.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        entries = packages.setdefault(package, {})
        lines = aar.read('R.txt').decode().splitlines()
    arrays = {}
    for line in lines:
        parts = line.split(' ', 3)
        if len(parts) < 4:
            continue
        java_type, kind, name, value = parts
        if java_type == 'int[]':
            arrays[name] = [v.strip() for v in value.strip('{} ').split(',') if v.strip()]
            entries.setdefault(('styleable', name), [0] * len(arrays[name]))
        elif kind == 'styleable':
            array, index = next(a for a in sorted(arrays, key=len, reverse=True) if name.startswith(a + '_')), int(value)
            attr = name[len(array) + 1:]
            framework = attr.startswith('android_')
            entries[('styleable', array)][index] = int(arrays[array][index], 16) if framework else res_id('attr', attr)
            entries[('styleable', name)] = index
        else:
            entries[(kind, name)] = res_id(kind, name)

for package, entries in packages.items():
    body = []
    for kind in sorted({k for k, _ in entries}):
        body.append(f'  public static final class {kind} {{')
        for (k, name), value in sorted(entries.items()):
            if k != kind:
                continue
            if isinstance(value, list):
                body.append(f'    public static int[] {name} = {{ {", ".join(hex(v) for v in value)} }};')
            else:
                body.append(f'    public static int {name} = {hex(value)};')
        body.append('  }')
    folder = os.path.join(source, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as out:
        out.write(f'package {package};\n\npublic final class R {{\n' + '\n'.join(body) + '\n}\n')

files = glob.glob(os.path.join(source, '**', 'R.java'), recursive=True)
if files:
    subprocess.run(['javac', '--release', '17', '-nowarn', '-d', classes, *files], check=True)
