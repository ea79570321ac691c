#!/bin/bash
# Sets FreeRADIUS up on loopback for radius/Test: the client secret and the test user it sends,
# with the reply attributes its main reads; then (re)starts the service.
set -euo pipefail
conf=/etc/freeradius/3.0
cat > $conf/clients.conf <<'CLIENTS'
client loopback {
	ipaddr = 127.0.0.1
	secret = "<radius-secret>"
}
CLIENTS
if ! grep -q '^testuser ' $conf/mods-config/files/authorize; then
    sed -i '1i testuser Cleartext-Password := "<password>"\n\tService-Type = Framed-User,\n\tFramed-Compression = Van-Jacobson-TCP-IP,\n\tFramed-MTU = 1500,\n\tFramed-Routing = None,\n\tLogin-IP-Host = 127.0.0.1\n' \
        $conf/mods-config/files/authorize
fi
sed -i -e 's/^\tipaddr = \*$/\tipaddr = 127.0.0.1/' -e 's/^\tipv6addr = ::\(\t\|$\)/\tipv6addr = ::1\1/' $conf/sites-enabled/default
service freeradius restart >/dev/null
