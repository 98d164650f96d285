# Connection
hbp.dbms.host = localhost
hbp.dbms.port = 2771

# Encryption
hbp.dbms.encryption = false
hbp.dbms.dataDir = ${DBDATA_LOC}
hbp.dbms.keyStorePassword = hbpdbms

# Init timeout in seconds
hbp.dbms.timeout.init = 60
