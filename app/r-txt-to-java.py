# Writes a library's R class from its AAR's R.txt (aapt cannot build the AAR's resources here).
import os, sys
r_txt, package, out = sys.argv[1:4]
types = {}
for line in open(r_txt):
    kind, rtype, name, value = line.strip().split(' ', 3)
    types.setdefault(rtype, []).append((kind, name, value))
lines = ['package %s;' % package, 'public final class R {']
for rtype, fields in types.items():
    lines.append('  public static final class %s {' % rtype)
    for kind, name, value in fields:
        lines.append('    public static %s %s = %s;' % (kind, name, '{}' if value.replace(' ', '') == '{}' else value))
    lines.append('  }')
lines.append('}')
folder = os.path.join(out, *package.split('.'))
os.makedirs(folder, exist_ok=True)
open(os.path.join(folder, 'R.java'), 'w').write('\n'.join(lines) + '\n')
