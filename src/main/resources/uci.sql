-- Esquema de la base UCI y sus primeros registros; se ejecuta en cada conexion y no cambia lo existente
CREATE TABLE IF NOT EXISTS tservidoraplicacion (cservidoraplicacion VARCHAR(20) PRIMARY KEY, enlinea VARCHAR(1));
CREATE TABLE IF NOT EXISTS tcanales (cidioma VARCHAR(2), ccanal VARCHAR(10), fhasta TIMESTAMP, descripcion VARCHAR(100),
  PRIMARY KEY (cidioma, ccanal, fhasta));
CREATE TABLE IF NOT EXISTS ttipocontrolador (ctipocontrolador VARCHAR(4), fhasta TIMESTAMP, metodo VARCHAR(200),
  PRIMARY KEY (ctipocontrolador, fhasta));
CREATE TABLE IF NOT EXISTS tdispositivos (ccanal VARCHAR(10), cdispositivo VARCHAR(20), ctipocontrolador VARCHAR(4),
  tipodispositivo VARCHAR(10), parametros VARCHAR(200), agrupamiento VARCHAR(20), iniciar VARCHAR(1), exclusiva VARCHAR(1),
  enlinea VARCHAR(1), cservidoraplicacion VARCHAR(20), PRIMARY KEY (ccanal, cdispositivo));
CREATE TABLE IF NOT EXISTS teventosdispositivo (ccanal VARCHAR(10), fevento TIMESTAMP(9), cdispositivo VARCHAR(20),
  tipoevento VARCHAR(1), cservidoraplicacion VARCHAR(20), datosevento VARCHAR(120), ssecuencia INT,
  PRIMARY KEY (ccanal, fevento, cdispositivo));
CREATE TABLE IF NOT EXISTS tdispositivosfit (ccanal VARCHAR(10), cdispositivo VARCHAR(20), cservidoraplicacion VARCHAR(20),
  disponible VARCHAR(1), PRIMARY KEY (ccanal, cdispositivo, cservidoraplicacion));
CREATE TABLE IF NOT EXISTS tmensajespendientesrespuestaid (identificador VARCHAR(200) PRIMARY KEY,
  cservidoraplicacion VARCHAR(20), ingreso TIMESTAMP);
CREATE TABLE IF NOT EXISTS ttransaccionescanal (stransaccion BIGINT AUTO_INCREMENT PRIMARY KEY, ccanal VARCHAR(10),
  cdispositivo VARCHAR(20), identificador VARCHAR(100), solicitud VARCHAR(4000), respuesta VARCHAR(4000), freal TIMESTAMP);

INSERT INTO tservidoraplicacion SELECT 'UCI1', '0' WHERE NOT EXISTS (SELECT 1 FROM tservidoraplicacion WHERE cservidoraplicacion = 'UCI1');
INSERT INTO tcanales SELECT * FROM (VALUES
  ('ES', 'UCI', TIMESTAMP '2999-12-31 00:00:00', 'Bus de mensajes UCI'),
  ('ES', 'ATM', TIMESTAMP '2999-12-31 00:00:00', 'Cajeros de prueba (simulado)')) v
  WHERE NOT EXISTS (SELECT 1 FROM tcanales c WHERE c.ccanal = v.c2);
INSERT INTO ttipocontrolador SELECT * FROM (VALUES
  ('CONS', TIMESTAMP '2999-12-31 00:00:00', 'com.torravio.uci.server.consumer.UCIConsumer'),
  ('ROUT', TIMESTAMP '2999-12-31 00:00:00', 'com.torravio.uci.server.router.UCIRouter'),
  ('TCRR', TIMESTAMP '2999-12-31 00:00:00', 'com.torravio.uci.server.responses.UCIMessageResponses'),
  ('LINE', TIMESTAMP '2999-12-31 00:00:00', 'com.torravio.uci.stub.LineConnector')) v
  WHERE NOT EXISTS (SELECT 1 FROM ttipocontrolador t WHERE t.ctipocontrolador = v.c1);
INSERT INTO tdispositivos SELECT * FROM (VALUES
  ('UCI', 'CONSUMIDOR', 'CONS', 'CONS', '10#uciIn', NULL, '1', '1', '0', 'UCI1'),
  ('UCI', 'RUTEADOR', 'ROUT', 'ROUT', '10#uciOut', NULL, '1', '1', '0', 'UCI1'),
  ('UCI', 'RESPUESTAS', 'TCRR', 'TCRR', '', NULL, '1', '1', '0', 'UCI1'),
  ('ATM', 'ATM01', 'LINE', 'LINE', '5001', NULL, '1', '0', '0', NULL)) v
  WHERE NOT EXISTS (SELECT 1 FROM tdispositivos d WHERE d.ccanal = v.c1 AND d.cdispositivo = v.c2);
