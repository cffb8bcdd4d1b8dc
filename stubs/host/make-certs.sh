#!/bin/sh
# Test certificates for the fiscal service stand-in (com.stubs.fiskal.FiskalServer), keytool only.
# Usage: make-certs.sh DIR
#   ca.p12       test CA (alias ca)
#   ca.pem       the CA certificate (PEM, e.g. for curl --cacert)
#   server.p12   server key (alias server), chain server -> CA,
#                DNS cistest.apis-it.hr, cis.porezna-uprava.hr, localhost, IP 127.0.0.1
#   korisnik.p12 user's fiscal key (alias korisnik, the only entry), chain user -> CA
# All passwords: test123. Files that exist are left alone.
set -e
D="$1"
[ -n "$D" ] || { echo "usage: $0 DIR" >&2; exit 1; }
P=test123
mkdir -p "$D"
cd "$D"

if [ ! -f ca.p12 ]; then
	keytool -genkeypair -keystore ca.p12 -storetype PKCS12 -storepass $P -alias ca \
		-keyalg RSA -keysize 2048 -validity 7300 -startdate -1d \
		-dname "CN=Test Fiskal CA, O=Test, C=HR" -ext bc:c -ext ku:c=keyCertSign,cRLSign
	rm -f ca.pem
fi
if [ ! -f ca.pem ]; then
	keytool -exportcert -keystore ca.p12 -storepass $P -alias ca -rfc -file ca.pem
fi

# $1 keystore, $2 alias, $3 dname, $4.. gencert -ext options
izdaj() {
	ks=$1; al=$2; dn=$3; shift 3
	keytool -genkeypair -keystore $ks -storetype PKCS12 -storepass $P -alias $al \
		-keyalg RSA -keysize 2048 -validity 3650 -dname "$dn"
	keytool -certreq -keystore $ks -storepass $P -alias $al -file $al.csr
	keytool -gencert -keystore ca.p12 -storepass $P -alias ca -infile $al.csr -outfile $al.pem \
		-rfc -validity 3650 -startdate -1d "$@"
	# CA first as a trusted entry so the reply chains to it, then dropped again: the key entry
	# keeps the chain [cert, CA] and stays the keystore's only alias
	keytool -importcert -keystore $ks -storepass $P -alias ca-tmp -file ca.pem -noprompt
	keytool -importcert -keystore $ks -storepass $P -alias $al -file $al.pem -noprompt
	keytool -delete -keystore $ks -storepass $P -alias ca-tmp
	rm -f $al.csr $al.pem
}

if [ ! -f server.p12 ]; then
	izdaj server.p12 server "CN=cistest.apis-it.hr, O=Test, C=HR" \
		-ext san=dns:cistest.apis-it.hr,dns:cis.porezna-uprava.hr,dns:localhost,ip:127.0.0.1 \
		-ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
fi

if [ ! -f korisnik.p12 ]; then
	izdaj korisnik.p12 korisnik "CN=FISKAL 1, SERIALNUMBER=12345678903, O=TEST D.O.O., L=ZAGREB, C=HR" \
		-ext ku:c=digitalSignature,nonRepudiation -ext eku=clientAuth
fi
