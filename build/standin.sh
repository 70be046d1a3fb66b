#!/bin/bash
# Makes what points the app's fixed host names at the stand-in server on this machine (run by Maven in
# generate-test-resources):
#   target/standin/hosts       every host named in an http(s):// literal of src/main/java, stubs and
#                              src/main/res, the mail host (app_mail_host) and localhost, each on 127.0.0.1
#                              (for -Djdk.net.hosts.file)
#   target/standin/server.p12  the stand-in server's key and a certificate naming all those hosts
#                              (keytool, RSA 2048, password "standin")
#   target/standin/trust.p12   that certificate as the only trusted one (for -Djavax.net.ssl.trustStore)
#   target/standin/server.pem  that certificate, for the app's files directory (SEFAZ trust)
# The key store is made again only when the host list changed.
set -e
cd "$(dirname "$0")/.."
D=target/standin
mkdir -p $D
{
  echo localhost
  grep -rhoE "https?://[A-Za-z0-9.-]+" src/main/java stubs src/main/res 2>/dev/null | sed -E 's#^https?://##'
  sed -n 's/.*name="app_mail_host">\([^<]*\)<.*/\1/p' src/main/res/values*/strings.xml 2>/dev/null
} | tr 'A-Z' 'a-z' | sed 's/\.$//' | sort -u > $D/names.new
if [ -f $D/server.p12 ] && cmp -s $D/names.new $D/names; then
  rm $D/names.new
  exit 0
fi
mv $D/names.new $D/names
sed 's/^/127.0.0.1 /' $D/names > $D/hosts
rm -f $D/server.p12 $D/trust.p12 $D/server.pem
SAN=$(sed 's/^/dns:/' $D/names | paste -sd, -)
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Stand-in server, O=Melsatix stand-ins" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore $D/server.p12 -storepass standin -keypass standin
keytool -exportcert -rfc -alias standin -keystore $D/server.p12 -storepass standin -file $D/server.pem
keytool -importcert -noprompt -alias standin -file $D/server.pem \
  -storetype PKCS12 -keystore $D/trust.p12 -storepass standin
