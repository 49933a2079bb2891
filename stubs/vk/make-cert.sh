#!/bin/sh
# Stand-in for VK (see VkStub.java): run by Maven (generate-test-resources), makes the stand-in's
# certificate for api.vk.com and oauth.vk.com and a trust store holding it, which the test JVM uses.
set -e
cd "$(dirname "$0")/../../target"
[ -f vk-trust.p12 ] && exit 0
keytool -genkeypair -keystore vk-stub.p12 -storetype PKCS12 -storepass changeit -alias vk -keyalg RSA \
  -dname CN=api.vk.com -ext SAN=dns:api.vk.com,dns:oauth.vk.com -validity 3650
keytool -exportcert -keystore vk-stub.p12 -storepass changeit -alias vk -file vk-stub.crt
keytool -importcert -noprompt -keystore vk-trust.p12 -storetype PKCS12 -storepass changeit -alias vk -file vk-stub.crt
