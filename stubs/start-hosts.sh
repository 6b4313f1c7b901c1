#!/usr/bin/env bash
# Installs and starts, as root, the hosts the service talks to: RabbitMQ with TLS on 443 and the
# x-delayed-message stand-in, MariaDB, two ActiveMQ brokers for the JMS nodes, and the key stores.
set -e
cd "$(dirname "$0")/.."
H=/var/lib/velvavio-hosts
T=/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore
P=/usr/lib/rabbitmq/lib/rabbitmq_server-3.10.8/plugins
R=/usr/lib/rabbitmq/bin
wait_for() {
	for try in $(seq 60); do
		"$@" >/dev/null 2>&1 && return
		sleep 2
	done
	echo "not started: $*" >&2
	exit 1
}
[ -x $R/rabbitmq-server ] && command -v mariadb >/dev/null || {
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server mariadb-server openssl
}
mkdir -p $H/plugins/delayed_exchange_stub/ebin $T /app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs

if [ ! -f $T/rabbitmq.jks ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=velvavio-ca -keyout $H/ca.key -out $H/ca.pem
	for n in server client; do
		openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout $H/$n.key -out $H/$n.csr
		openssl x509 -req -in $H/$n.csr -CA $H/ca.pem -CAkey $H/ca.key -CAcreateserial -days 3650 -out $H/$n.pem
	done
	openssl pkcs12 -export -inkey $H/client.key -in $H/client.pem -passout pass:CHANGE_ME_KEYSTORE_PASSWORD \
		-out $T/rabbit-jms.p12
	keytool -importcert -noprompt -alias ca -file $H/ca.pem -keystore $T/rabbitmq.jks -storepass changeit
fi

cp stubs/delayed_exchange_stub.app $H/plugins/delayed_exchange_stub/ebin/
ERL_LIBS=$P erlc -o $H/plugins/delayed_exchange_stub/ebin stubs/delayed_exchange_stub.erl
export RABBITMQ_CONFIG_FILE=$PWD/stubs/rabbitmq.conf RABBITMQ_MNESIA_BASE=$H/mnesia RABBITMQ_LOG_BASE=$H/log \
	RABBITMQ_PLUGINS_DIR=$P:$H/plugins RABBITMQ_ENABLED_PLUGINS_FILE=$PWD/stubs/enabled_plugins
if ! $R/rabbitmqctl -q ping >/dev/null 2>&1; then
	nohup $R/rabbitmq-server </dev/null >$H/rabbitmq.out 2>&1 &
fi
wait_for $R/rabbitmqctl -q await_startup

service mariadb start
mariadb <src/main/resources/schema.sql
mariadb -e "CREATE USER IF NOT EXISTS 'haven_user'@'localhost' IDENTIFIED BY 'CHANGE_ME_MYSQL_PASSWORD';
	GRANT ALL ON haven.* TO 'haven_user'@'localhost'"

[ -f $H/activemq-all-5.18.6.jar ] ||
	mvn -q dependency:copy -Dartifact=org.apache.activemq:activemq-all:5.18.6 -DoutputDirectory=$H
for port in 61616 61617; do
	if ! (: </dev/tcp/localhost/$port) 2>/dev/null; then
		nohup java -jar $H/activemq-all-5.18.6.jar start "broker:(tcp://localhost:$port)?persistent=false&useJmx=false" \
			</dev/null >$H/activemq-$port.out 2>&1 &
	fi
done
wait_for bash -c ': </dev/tcp/localhost/61616 && : </dev/tcp/localhost/61617'
