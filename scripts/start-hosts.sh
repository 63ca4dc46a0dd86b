#!/usr/bin/env bash
# Starts the hosts the server's jobs and the tests use, all on localhost:
#   GreenMail (SMTP 3025, POP3 3110, IMAP 3143), an H2 database server (TCP 9092) and an ActiveMQ 5 JMS broker
#   (tcp 61616; non-persistent, no JMX, no web console).
# Their jars come from Maven Central into target/hosts; logs and data go there too.
# Debian's MariaDB (127.0.0.1:3306, database bulkemail, user bulkemail/bulkemail) and CUPS with cups-pdf's printer
# PDF as the default printer (each job becomes a PDF in ~/PDF of the user who printed); .ci/run installs them.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/hosts
mkdir -p "$dir"
for a in com.icegreen:greenmail-standalone:1.6.15 com.h2database:h2:2.2.224 org.apache.activemq:activemq-all:5.16.7; do
  mvn -q -B dependency:copy -Dartifact=$a -DoutputDirectory="$dir" >/dev/null
done
nohup java -Dgreenmail.setup.test.all -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8081 -Dgreenmail.users=bounce:bounce@localhost \
  -jar "$dir/greenmail-standalone-1.6.15.jar" > "$dir/greenmail.log" 2>&1 &
nohup java -cp "$dir/h2-2.2.224.jar" org.h2.tools.Server -tcp -tcpPort 9092 -ifNotExists -baseDir "$dir/h2" \
  > "$dir/h2.log" 2>&1 &
nohup java -jar "$dir/activemq-all-5.16.7.jar" start \
  "broker:(tcp://localhost:61616)?brokerName=localhost&persistent=false&useJmx=false&dataDirectory=$dir/activemq" \
  > "$dir/activemq.log" 2>&1 &
# POP3 on localhost:110 too, the port ebTool -action regress reads: socat hands it on to GreenMail's POP3 (the same
# mailboxes). Binding 110 needs root.
command -v socat >/dev/null || { apt-get update -qq && apt-get install -y -qq socat; }
nohup socat TCP-LISTEN:110,bind=127.0.0.1,fork,reuseaddr TCP:127.0.0.1:3110 > "$dir/pop3-110.log" 2>&1 &
for p in 3025 3110 9092 61616; do
  for i in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null && break; sleep 0.5; done
done
if ! (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 > "$dir/mariadb.log" 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/631) 2>/dev/null; then
  cupsd
fi
for p in 3306 631; do
  for i in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null && break; sleep 0.5; done
done
mariadb -e "CREATE DATABASE IF NOT EXISTS bulkemail; CREATE USER IF NOT EXISTS bulkemail@localhost IDENTIFIED BY 'bulkemail';
  GRANT ALL ON bulkemail.* TO bulkemail@localhost"
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
echo "hosts started: smtp 3025, pop3 3110, imap 3143, h2 9092, jms 61616, mariadb 3306, cups 631 (default printer PDF)"
