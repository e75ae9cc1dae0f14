#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; pom.xml runs this at generate-sources.

1. Unpacks each AAR that pom.xml lists (target/aar/<artifactId>/: classes.jar, libs/, R.txt, AndroidManifest.xml,
   res/) and patches its res/ in place for Debian's aapt v1 (see patch_values / patch_xml).
2. Unpacks the AARs' classes into target/classes (test-scoped AARs: target/test-classes), where kotlinc, javac
   and surefire find them.
3. Links the resource table with one `aapt package` over src/main/AndroidManifest.xml, src/main/res and every
   library's res (a library before the libraries it uses): target/android/resources.ap_ and target/android/R.txt.
   aapt's own R.java (target/android/aapt-r/) is not compiled: src/main/java/com/rennerex/bavua/R.java is the app's R.
4. Checks that the committed R.java and the table agree (same ids, no app resource missing); fails on drift.
5. Writes each library package's R class (names from the library's R.txt, ids from the table) into
   target/generated-sources/android-r.
6. Writes Robolectric's target/test-classes/com/android/tools/test_config.properties.

Steps are skipped when their inputs are unchanged. Python 3 standard library only.
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = 'com.rennerex.bavua'
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
POM_NS = {'m': 'http://maven.apache.org/POM/4.0.0'}

TARGET = 'target'
AAR_DIR = os.path.join(TARGET, 'aar')
OUT_DIR = os.path.join(TARGET, 'android')
AP_FILE = os.path.join(OUT_DIR, 'resources.ap_')
R_TXT = os.path.join(OUT_DIR, 'R.txt')
GEN_DIR = os.path.join(TARGET, 'generated-sources', 'android-r')
TEST_CONFIG = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
MANIFEST = os.path.join('src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join('src', 'main', 'res')
APP_ASSETS = os.path.join('src', 'main', 'assets')
APP_R_JAVA = os.path.join('src', 'main', 'java', *APP_PACKAGE.split('.'), 'R.java')

SCRIPT_HASH = hashlib.sha1(open(__file__, 'rb').read()).hexdigest()


def fail(msg):
    sys.stderr.write('build/android.py: %s\n' % msg)
    sys.exit(1)


def fingerprint(*items):
    return hashlib.sha1(repr(items).encode()).hexdigest()


def file_state(path):
    st = os.stat(path)
    return (path, st.st_size, st.st_mtime_ns)


def tree_state(root):
    out = []
    for d, dirs, files in os.walk(root):
        dirs.sort()
        out.extend(file_state(os.path.join(d, f)) for f in sorted(files))
    return out


def read_text(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write_if_changed(path, text):
    if os.path.exists(path) and read_text(path) == text:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


# ---------------------------------------------------------------------------------------------------- pom.xml

class Lib:
    def __init__(self, group, artifact, version, scope, path):
        self.group, self.artifact, self.version, self.scope, self.path = group, artifact, version, scope, path
        self.dir = os.path.join(AAR_DIR, artifact)
        self.state = file_state(path)

    @property
    def res(self):
        return os.path.join(self.dir, 'res')


def read_aars(pom, repo):
    root = ET.parse(pom).getroot()
    props = {p.tag.split('}')[1]: (p.text or '') for p in root.findall('m:properties/*', POM_NS)}
    subst = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), (s or '').strip())
    libs = []
    for d in root.findall('m:dependencies/m:dependency', POM_NS):
        if subst(d.findtext('m:type', 'jar', POM_NS)) != 'aar':
            continue
        g, a, v = (subst(d.findtext('m:' + k, '', POM_NS)) for k in ('groupId', 'artifactId', 'version'))
        path = os.path.join(repo, *g.split('.'), a, v, '%s-%s.aar' % (a, v))
        if not os.path.isfile(path):
            fail('%s:%s:%s is not in %s (has Maven resolved it?)' % (g, a, v, repo))
        libs.append(Lib(g, a, v, subst(d.findtext('m:scope', 'compile', POM_NS)), path))
    if len({l.artifact for l in libs}) != len(libs):
        fail('two AARs share an artifactId; give them distinct folders in read_aars')
    return libs


# ---------------------------------------------------------------------------------------------------- unpack + patch

# aapt v1 (framework-res of API 29) can't take resources qualified for API 30 and above.
def too_new(folder):
    m = re.search(r'-v(\d+)$', folder)
    return m is not None and int(m.group(1)) >= 30


# Framework attributes newer than API 29 that styleables name; declared as app attributes instead (android:x ->
# android_x), so the styleable's index field (e.g. ColorStateListItem_android_lStar) keeps its name.
NEWER_FRAMEWORK_ATTRS = {'lStar': 'float'}


def patch_values(text, macros):
    # 1. <id name="x"/> -> <item type="id" name="x"/>
    text = re.sub(r'<id(\s[^>]*?)/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id(\s[^>]*)>(.*?)</id>', r'<item type="id"\1>\2</item>', text, flags=re.S)
    # 2. <macro> resources are dropped here; their uses are expanded by expand_macros
    text = re.sub(r'\s*<macro\s[^>]*>.*?</macro>', '', text, flags=re.S)
    # 3. a dimen given as a fraction
    text = re.sub(r'<dimen(\s[^>]*)>\s*(-?[\d.]+%p?)\s*</dimen>',
                  r'<item type="dimen" format="fraction"\1>\2</item>', text)
    # 4. a styleable's android: attribute must not restate its format
    text = re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    # 6. framework attributes newer than API 29
    for name, fmt in NEWER_FRAMEWORK_ATTRS.items():
        text = re.sub(r'<attr\s+name="android:%s"\s*/>' % name,
                      '<attr name="android_%s" format="%s"/>' % (name, fmt), text)
    return expand_macros(text, macros)


def patch_xml(text, macros):
    # 5. @id/x used before (or without) its @+id/x
    text = re.sub(r'"@id/', '"@+id/', text)
    return expand_macros(text, macros)


def expand_macros(text, macros):
    for _ in range(10):
        new = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    if '@macro/' in text:
        fail('unknown macro in ' + text[text.index('@macro/'):][:60])
    return text


def collect_macros(res):
    macros = {}
    for folder in os.listdir(res):
        if folder.startswith('values'):
            for f in os.listdir(os.path.join(res, folder)):
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>',
                                     read_text(os.path.join(res, folder, f)), re.S):
                    macros[m.group(1)] = m.group(2).strip()
    return macros


def patch_res(res):
    for folder in sorted(os.listdir(res)):
        if too_new(folder):
            shutil.rmtree(os.path.join(res, folder))
    macros = collect_macros(res)
    for folder in os.listdir(res):
        values = folder == 'values' or folder.startswith('values-')
        for f in os.listdir(os.path.join(res, folder)):
            if not f.endswith('.xml'):
                continue
            path = os.path.join(res, folder, f)
            text = read_text(path)
            new = patch_values(text, macros) if values else patch_xml(text, macros)
            if new != text:
                with open(path, 'w', encoding='utf-8') as out:
                    out.write(new)


def unpack(lib):
    stamp = os.path.join(lib.dir, '.stamp')
    fp = fingerprint(lib.state, SCRIPT_HASH)
    if os.path.exists(stamp) and read_text(stamp) == fp:
        return False
    shutil.rmtree(lib.dir, ignore_errors=True)
    os.makedirs(lib.dir)
    with zipfile.ZipFile(lib.path) as z:
        keep = [n for n in z.namelist() if not n.endswith('/') and (
            n in ('classes.jar', 'R.txt', 'AndroidManifest.xml') or
            (n.startswith('libs/') and n.endswith('.jar')) or n.startswith('res/'))]
        z.extractall(lib.dir, keep)
    if os.path.isdir(lib.res):
        patch_res(lib.res)
    write_if_changed(stamp, fp)
    return True


# ---------------------------------------------------------------------------------------------------- classes

def unpack_classes(libs, out_dir):
    """Unpacks the libraries' classes into out_dir (target/classes or target/test-classes).

    Maven puts no AAR on a class path and resolves every dependency before the first plugin runs, so a jar made
    here could not be a dependency; the output folders are on kotlinc's, javac's and surefire's class paths.
    A list of what was unpacked (first line: the inputs' fingerprint) lets a change remove the old files.
    """
    listing = os.path.join(out_dir, 'META-INF', 'android-libs.lst')
    fp = fingerprint([l.state for l in libs], SCRIPT_HASH)
    old = read_text(listing).split('\n') if os.path.exists(listing) else ['']
    if old[0] == fp:
        return
    for name in old[1:]:
        if name and os.path.exists(os.path.join(out_dir, name)):
            os.remove(os.path.join(out_dir, name))
    seen = {}
    for lib in libs:
        jars = [os.path.join(lib.dir, 'classes.jar')]
        libs_dir = os.path.join(lib.dir, 'libs')
        if os.path.isdir(libs_dir):
            jars += [os.path.join(libs_dir, j) for j in sorted(os.listdir(libs_dir))]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as src:
                names = []
                for n in src.namelist():
                    if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', n):
                        continue
                    if n in seen:
                        if n.endswith('.kotlin_module'):
                            fail('%s is in both %s and %s' % (n, seen[n], lib.artifact))
                        continue
                    seen[n] = lib.artifact
                    names.append(n)
                src.extractall(out_dir, names)
    write_if_changed(listing, '\n'.join([fp] + sorted(seen)) + '\n')


# ---------------------------------------------------------------------------------------------------- R.txt / R.java

def parse_r_txt(path):
    """{(type, name): value} where value is an int, or a list of ints for int[] styleables."""
    table = {}
    for line in open(path, encoding='utf-8'):
        m = re.match(r'int\[\] styleable (\w+) \{(.*)\}', line)
        if m:
            table[('styleable[]', m.group(1))] = [int(x, 16) for x in m.group(2).replace(',', ' ').split()]
            continue
        m = re.match(r'int (\w+) (\w+) (\S+)', line)
        if m:
            table[(m.group(1), m.group(2))] = int(m.group(3), 0)
    return table


def parse_r_java(path):
    fields, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)\s*\{', line)
        if m and m.group(1) != 'R':
            cls = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m:
            fields[(cls, m.group(1))] = int(m.group(2), 0)
        m = re.search(r'static (?:final )?int\[\] (\w+)\s*=\s*\{([^}]*)\}', line)
        if m:
            fields[('styleable[]', m.group(1))] = [int(x, 0) for x in m.group(2).replace(',', ' ').split()]
    return fields


VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
               'fraction': 'fraction', 'plurals': 'plurals', 'style': 'style', 'attr': 'attr',
               'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'drawable': 'drawable'}


def app_resources(res):
    """(type, name) of every resource that src/main/res defines."""
    out = set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, f)
            if f.endswith('.xml'):
                out.update(('id', i) for i in re.findall(r'"@\+id/(\w+)"', read_text(path)))
            if kind != 'values':
                out.add((kind, f.split('.')[0]))
                continue
            for el in ET.parse(path).getroot():
                name = (el.get('name') or '').replace('.', '_')
                if el.tag == 'item' and el.get('type'):
                    out.add((el.get('type'), name))
                elif el.tag in VALUE_TYPES:
                    out.add((VALUE_TYPES[el.tag], name))
                elif el.tag == 'declare-styleable':
                    out.add(('styleable', name))
                    for a in el.findall('attr'):
                        aname = a.get('name')
                        out.add(('styleable', name + '_' + aname.replace(':', '_')))
                        if ':' not in aname and (a.get('format') or len(a)):
                            out.add(('attr', aname))
    return out


def check_app_r(table):
    """The committed R.java must be exactly the app's part of the table."""
    committed = parse_r_java(APP_R_JAVA)
    problems = []
    for (cls, name), value in sorted(committed.items()):
        key = ('styleable[]' if cls == 'styleable[]' else cls, name)
        if key not in table:
            problems.append('R.%s.%s is in R.java but not in the resource table' % (cls, name))
        elif table[key] != value:
            problems.append('R.%s.%s is %s in R.java but %s in the table' % (cls, name, fmt(value), fmt(table[key])))
    for kind, name in sorted(app_resources(APP_RES)):
        key = ('styleable[]', name) if kind == 'styleable' and ('styleable[]', name) in table else (kind, name)
        if key not in committed and (kind, name) not in committed:
            found = table.get((kind, name), table.get(('styleable[]', name)))
            problems.append('R.%s.%s is defined in src/main/res (table: %s) but missing from R.java'
                            % (kind, name, fmt(found)))
    if problems:
        fail('the committed %s and the resource table (%s) disagree:\n  %s\n'
             'Pin app resources at their R.java ids in src/main/res/values/public.xml (or fix R.java); '
             "aapt's view: %s" % (APP_R_JAVA, R_TXT, '\n  '.join(problems),
                                  os.path.join(OUT_DIR, 'aapt-r', *APP_PACKAGE.split('.'), 'R.java')))


def fmt(v):
    return '{%s}' % ', '.join('0x%08x' % x for x in v) if isinstance(v, list) else (
        'absent' if v is None else '0x%08x' % v)


def library_packages(libs):
    """{package: [(type, name) in the library's R.txt order]} for libraries with resources."""
    packages = {}
    for lib in libs:
        r_txt = os.path.join(lib.dir, 'R.txt')
        if not os.path.exists(r_txt) or not os.path.getsize(r_txt):
            continue
        pkg = ET.parse(os.path.join(lib.dir, 'AndroidManifest.xml')).getroot().get('package')
        names = packages.setdefault(pkg, {})
        for line in open(r_txt, encoding='utf-8'):
            m = re.match(r'int(\[\])? (\w+) (\w+) ', line)
            if m:
                names[('styleable[]' if m.group(1) else m.group(2), m.group(3))] = True
    return {p: list(n) for p, n in packages.items() if p != APP_PACKAGE}


def write_library_r(libs, table):
    expected, missing = set(), []
    for pkg, names in sorted(library_packages(libs).items()):
        classes = {}
        for kind, name in names:
            value = table.get((kind, name))
            cls = 'styleable' if kind == 'styleable[]' else kind
            if isinstance(value, list):
                line = 'public static final int[] %s = { %s };' % (name, ', '.join('0x%08x' % x for x in value))
            elif value is not None:
                line = 'public static final int %s = %s;' % (name, ('%d' if kind == 'styleable' else '0x%08x') % value)
            else:
                # dropped with a folder aapt v1 can't take (-v30 and above): an id of 0 is "no resource";
                # a styleable index has no safe stand-in and is left out
                missing.append('%s %s.R.%s.%s' % ('left out' if kind.startswith('styleable') else 'set to 0',
                                                   pkg, kind, name))
                if kind in ('styleable', 'styleable[]'):
                    continue
                line = 'public static final int %s = 0;' % name
            classes.setdefault(cls, []).append(line)
        body = ''.join('  public static final class %s {\n    private %s() {}\n%s  }\n'
                       % (cls, cls, ''.join('    %s\n' % l for l in lines)) for cls, lines in sorted(classes.items()))
        path = os.path.join(GEN_DIR, *pkg.split('.'), 'R.java')
        expected.add(path)
        write_if_changed(path, '// Generated by build/android.py from %s\npackage %s;\n\npublic final class R {\n'
                         '  private R() {}\n%s}\n' % (R_TXT, pkg, body))
    for d, _, files in os.walk(GEN_DIR):
        for f in files:
            if os.path.join(d, f) not in expected:
                os.remove(os.path.join(d, f))
    return missing


# ---------------------------------------------------------------------------------------------------- main

def link(libs, args):
    res_libs = [l for l in libs if os.path.isdir(l.res) and os.listdir(l.res)]
    state = fingerprint([l.state for l in libs], SCRIPT_HASH, args.min_sdk, args.target_sdk, file_state(MANIFEST),
                        tree_state(APP_RES), tree_state(APP_ASSETS), file_state(APP_R_JAVA))
    stamp = os.path.join(OUT_DIR, '.stamp')
    if os.path.exists(stamp) and read_text(stamp) == state and os.path.exists(AP_FILE) and os.path.isdir(GEN_DIR):
        return False
    if os.path.exists(stamp):
        os.remove(stamp)
    java_out = os.path.join(OUT_DIR, 'aapt-r')
    shutil.rmtree(java_out, ignore_errors=True)
    os.makedirs(java_out)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-S', APP_RES]
    for lib in res_libs:
        cmd += ['-S', lib.res]
    if os.path.isdir(APP_ASSETS):
        cmd += ['-A', APP_ASSETS]
    cmd += ['-I', FRAMEWORK_RES, '--min-sdk-version', args.min_sdk, '--target-sdk-version', args.target_sdk,
            '-J', java_out, '--output-text-symbols', OUT_DIR, '-F', AP_FILE]
    if shutil.which('aapt') is None or not os.path.exists(FRAMEWORK_RES):
        fail('needs Debian\'s aapt and android-framework-res: apt-get install -y aapt android-framework-res')
    run = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if run.returncode != 0:
        fail('aapt failed:\n%s\n%s' % (run.stdout, ' '.join(cmd)))
    table = parse_r_txt(R_TXT)
    check_app_r(table)
    missing = write_library_r(libs, table)
    write_if_changed(os.path.join(OUT_DIR, 'library-symbols-not-linked.txt'), ''.join(m + '\n' for m in missing))
    write_if_changed(stamp, state)
    return True


def main():
    p = argparse.ArgumentParser()
    p.add_argument('--repo', required=True, help='Maven local repository')
    p.add_argument('--pom', default='pom.xml')
    p.add_argument('--min-sdk', required=True)
    p.add_argument('--target-sdk', required=True)
    args = p.parse_args()

    for path in (MANIFEST, APP_R_JAVA):
        if not os.path.isfile(path):
            fail('%s is missing (run from the project folder)' % path)
    libs = read_aars(args.pom, args.repo)
    os.makedirs(OUT_DIR, exist_ok=True)
    for lib in libs:
        unpack(lib)
    main_libs = [l for l in libs if l.scope != 'test']
    unpack_classes(main_libs, os.path.join(TARGET, 'classes'))
    unpack_classes([l for l in libs if l.scope == 'test'], os.path.join(TARGET, 'test-classes'))
    link(main_libs, args)

    assets = APP_ASSETS if os.path.isdir(APP_ASSETS) else os.path.join(OUT_DIR, 'assets')
    os.makedirs(assets, exist_ok=True)
    absolute = lambda p: os.path.abspath(p).replace('\\', '/')
    write_if_changed(TEST_CONFIG, ''.join('%s=%s\n' % kv for kv in [
        ('android_resource_apk', absolute(AP_FILE)),
        ('android_merged_manifest', absolute(MANIFEST)),
        ('android_merged_assets', absolute(assets)),
        ('android_custom_package', APP_PACKAGE)]))


if __name__ == '__main__':
    main()
