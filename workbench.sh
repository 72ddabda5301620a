#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse IDE workbench with it, from Maven Central's bundles.
#   ./workbench.sh [WORKSPACE]  opens the workbench on WORKSPACE (default: ~/node-editor-workspace)
#   ./workbench.sh test         builds the plug-in and its tests and runs them inside the workbench,
#                               under Xvfb when no display is set
set -eo pipefail
cd "$(dirname "$0")"
here=$PWD
mvn -B -q package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/platform

# Batik's CSS parser is a set of plain jars; the workbench's CSS engine wants it as one bundle.
batik=$here/target/batik
rm -rf "$batik" && mkdir -p "$batik/META-INF"
cp target/platform/{batik-,xmlgraphics-commons-,xml-apis-ext-,commons-logging-}*.jar "$batik"
cat > "$batik/META-INF/MANIFEST.MF" <<MF
Manifest-Version: 1.0
Bundle-ManifestVersion: 2
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.17.0
Bundle-ClassPath: $(cd "$batik" && ls *.jar | paste -sd, -)
Export-Package: org.apache.batik.css.parser,org.w3c.css.sac;version="1.3.0",org.w3c.css.sac.helpers;version="1.3.0"
MF

bundles=reference:file:$batik,reference:file:$here/stubs/cdt-editor,reference:file:$here/target/hyundaiconfigurationeditor-1.0.0.jar
[ "$1" = test ] && bundles=$bundles,reference:file:$here/target/hyundaiconfigurationeditor-1.0.0-tests.jar
for jar in "$here"/target/platform/*.jar; do
	name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	case $name in
		''|org.eclipse.osgi) continue ;;
		org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) start=@2:start ;;
		org.eclipse.core.runtime) start=@start ;;
		*) start= ;;
	esac
	bundles=$bundles,reference:file:$jar$start
done
mkdir -p target/configuration
cat > target/configuration/config.ini <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

# Windows' cmd, which the simulator scripts run, is the stand-in in stubs/.
export PATH=$here/stubs:$PATH
eclipse=(java -jar target/platform/org.eclipse.osgi-3.22.0.jar -clean -configuration target/configuration -consoleLog)
if [ "$1" != test ]; then
	exec "${eclipse[@]}" -data "${1:-$HOME/node-editor-workspace}"
fi
[ -n "$DISPLAY" ] || xvfb=(xvfb-run -a -s "-screen 0 1280x1024x24")
workspace=$(mktemp -d)
status=0
"${xvfb[@]}" timeout 900 "${eclipse[@]}" -data "$workspace" | tee target/test-output.txt || status=$?
rm -rf "$workspace"
grep -Eq '^[0-9]+ passed, [0-9]+ failed$' target/test-output.txt || { echo "the workbench did not run the tests"; exit 1; }
exit $status
