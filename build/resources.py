#!/usr/bin/env python3
"""Build step (Maven's initialize phase): unpacks the AAR dependencies, makes R with Debian's aapt,
and lays out the Kotlin sources that are in the build.

- target/aars/*.aar (copied there by maven-dependency-plugin) are unpacked under target/aar/; their
  classes.jar and libs/*.jar go into target/classes, so they are on the compile and test class path.
- Three rewrites make the libraries' res/ readable by aapt v1: `<id name=".."/>` becomes
  `<item type="id" name=".."/>`, declare-styleable drops the format of `android:` attrs, and one
  generated values folder declares every id any res/ folder uses.
- aapt writes com.rensavan.app.R, target/R.txt and target/resources.ap_; each library with an R.txt
  gets its own R.java holding its own symbols with the final ids.
- target/src holds links to every source under src/main/java but the files named in the pom's
  excluded.sources property.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
excluded = set(sys.argv[1].split()) if len(sys.argv) > 1 else set()
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    if os.path.isdir(out):
        return out
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(target, 'classes'), [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    res = os.path.join(out, 'res')
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(root, f)
            s = open(p, encoding='utf-8').read()
            t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', t)
            t = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)
    return out


def ids_folder(res_dirs):
    ids = set()
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith('.xml'):
                    ids.update(re.findall(r'@\+?id/([A-Za-z0-9_]+)', open(os.path.join(root, f), encoding='utf-8').read()))
    out = os.path.join(target, 'ids-res')
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    with open(os.path.join(out, 'values', 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
    return out


def library_r(libs, gen):
    final = {}
    for line in open(os.path.join(target, 'R.txt')):
        parts = line.split(' ', 3)
        final[(parts[1], parts[2])] = line
    for lib in libs:
        rtxt = os.path.join(lib, 'R.txt')
        if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1)
        classes = {}
        for line in open(rtxt):
            kind, typ, name = line.split(' ', 3)[:3]
            got = final.get((typ, name))
            if got:
                value = got.rstrip('\n').split(' ', 3)[3]
                classes.setdefault(typ, []).append(f'    public static {"int[]" if kind == "int[]" else "int"} {name} = {value.replace("{", "new int[]{") if kind == "int[]" else value};\n')
        d = os.path.join(gen, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write(f'package {pkg};\n\npublic final class R {{\n')
            for typ, fields in classes.items():
                f.write(f'  public static final class {typ} {{\n' + ''.join(fields) + '  }\n')
            f.write('}\n')


def sources():
    src = os.path.join(base, 'src', 'main', 'java')
    out = os.path.join(target, 'src')
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            if f in excluded:
                continue
            rel = os.path.relpath(os.path.join(root, f), src)
            os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
            os.symlink(os.path.join(root, f), os.path.join(out, rel))


def main():
    aars = sorted(os.path.join(target, 'aars', a) for a in os.listdir(os.path.join(target, 'aars')) if a.endswith('.aar'))
    libs = [unpack(a) for a in aars]
    app_res = os.path.join(base, 'src', 'main', 'res')
    lib_res = [os.path.join(l, 'res') for l in libs if os.path.isdir(os.path.join(l, 'res'))]
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK, '-S', app_res]
    for r in lib_res + [ids_folder([app_res] + lib_res)]:
        cmd += ['-S', r]
    cmd += ['-A', os.path.join(base, 'src', 'main', 'assets')] if os.path.isdir(os.path.join(base, 'src', 'main', 'assets')) else []
    cmd += ['-J', gen, '--output-text-symbols', target, '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    library_r(libs, gen)
    sources()


main()
