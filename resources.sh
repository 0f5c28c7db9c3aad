#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs, pins the ids of the
# committed R classes in public.xml, runs aapt into target/app.ap_ and writes Robolectric's config.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/res $t/gen
mkdir -p $t/aar $t/classes $t/gen $t/test-classes/com/android/tools
cp -r src/main/res $t/res

overlays=() packages=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        overlays+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -s "$d/R.txt" ] && [ "$p" != androidx.fragment ] && packages+=("$p")
done

# public.xml: every resource of the committed R classes that res/ defines keeps its number
{
    echo '<resources>'
    awk '/static final class/ {type = $5} /public static int/ {gsub(/;/, ""); print type, $4, $6}' \
        src/main/java/in/soldato/app/R.java
    awk '/public static int (fragment_container_view|special_effects_controller_view|visible_removing_fragment_view)_tag/ {
        gsub(/;/, ""); print "id", $4, $6}' src/main/java/androidx/fragment/R.java
} | while read -r type name id; do
    [ "$type" = '<resources>' ] && { echo "$type"; continue; }
    res=$name
    [ "$type" = style ] && res=${name//_/.}
    case $type in
        id) echo "    <item type=\"id\" name=\"$res\"/>" ;;
        color|string|style) grep -qs "name=\"$res\"" $t/res/values*/*.xml || continue ;;
        *) ls $t/res/$type*/"$res".* >/dev/null 2>&1 || continue ;;
    esac
    printf '    <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$res" "$id"
done > $t/public.xml
echo '</resources>' >> $t/public.xml
mv $t/public.xml $t/res/values/public.xml

aapt package -f -m -M src/main/AndroidManifest.xml -S $t/res "${overlays[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.ap_
rm $t/gen/in/soldato/app/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=in.soldato.app
EOF

# the backend stand-in's key, trusted by the app's JVM (surefire's argLine)
[ -f $t/stub.p12 ] || keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass changeit \
    -alias backend -keyalg RSA -dname CN=backend -validity 3650 -ext SAN=dns:portal.example,dns:backend.example,dns:app-backend.example,dns:counselling-api.example,dns:booking.example,dns:appointments.example,dns:service.example
