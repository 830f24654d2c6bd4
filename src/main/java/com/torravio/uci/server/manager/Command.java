package com.torravio.uci.server.manager;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.ServiceProvider;
import com.torravio.uci.server.manager.commands.CommandsParameters;
import com.torravio.uci.server.manager.commands.Executable;
import com.torravio.uci.server.services.Channel;
import com.torravio.uci.server.services.Service;
import com.torravio.uci.server.test.UCITester;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metodos para control de los servicios.
 */
public class Command {

    /** Servecio que atiende la clase */
    private ServiceProvider sProvider = null;
    /** Flag para el multithreading */
    private boolean monitor = false;
    private UCILogger logger;

    private DataAccess da = null;

    public static final String SUCCESS = "0";
    public static final String ERROR = "1";
    /** Clases que se aceptan al leer los mapas de comandos y de respuestas */
    public static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*");

    private static final String ALREADY_STARTED = "El servicio {0} del canal {1} ya se encuentra iniciado";
    private static final String ALREADY_STOPED = "El servicio {0}  del canal {1} ya se encuentra detenido";

    /**
     * Construador de la clase.
     * 
     * @param sp
     *            servicio provedor que se controla.
     */
    public Command(ServiceProvider sp) {
        super();
        sProvider = sp;
        logger = UCILogger.getInstance();

    }

    /**
     * Funcion que publica los llamados de los comandos
     * 
     * @param m
     *            mapa con el comando y los parametros
     */
    @SuppressWarnings({ "unchecked", "static-access" })
    public Map<String, Object> setCommand(Map m) {
        String key = (String) m.get("server");
        String channel = (String) m.get("chanel");
        String device = (String) m.get("device");
        String command = (String) m.get("command");

        String[] opcion = (String[]) m.get("opcion");
        Map<String, Object> resp = new HashMap<String, Object>();
        try {

            da.openSession();
            // Comandos Dinamicos
            if (command.compareTo("DYNAMIC") == 0)
                resp = callDynamicCommand(m);

            // partida 1
            if (command.compareTo("1") == 0) {
                this.sProvider.requiredChannel(channel);
                startup(channel, key);
            }

            // partida 0
            if (command.compareTo("0") == 0) {
                this.sProvider.requiredChannel(channel);
                shutdown(channel, key);
            }
            // partida canal 7
            if (command.compareTo("7") == 0) {
                this.sProvider.requiredChannel(channel);
                Channel ch = this.sProvider.channels.get(channel);
                ch.startup();
                if (ch.getServicesCount() == 0) {
                    this.sProvider.channels.remove(channel);
                    throw new UCIException("UCI-0008",
                            "El canal " + channel + " no tiene servicios disponibles para el servidor");
                }
            }
            // parada canal 6
            if (command.compareTo("6") == 0) {
                this.sProvider.requiredChannel(channel);
                Channel ch = this.sProvider.channels.get(channel);
                ch.shutdown();
            }
            // estado 2
            if (command.compareTo("2") == 0) {
                this.sProvider.requiredChannel(channel);
                String status = status(channel, key);
                resp.put("status", status);
            }
            // listServices 3
            if (command.compareTo("3") == 0) {
                this.sProvider.requiredChannel(channel);
                List serviceList = this.sProvider.listServicesByChannel(channel, m);
                resp.put("services", serviceList);
            }

            // Detalle Servidor 4
            if (command.compareTo("4") == 0) {
                this.sProvider.requiredChannel(channel);
                Channel chan = this.sProvider.channels.get(channel);
                Map serviceData = this.sProvider.service(channel, key);

                resp.put("DESCRIPTION", chan.getDescription());
                resp.put("NAME", channel);
                resp.put("service", serviceData);
            }
            // listChannels 5
            if (command.compareTo("5") == 0) {
                List channelList = this.sProvider.listChannels();
                resp.put("chanels", channelList);
            }

            // listDisabledChannels 17
            if (command.compareTo("17") == 0) {
                List disabledChannelList = this.sProvider.listDisabledChannels();
                resp.put("disabledchannels", disabledChannelList);
            }
            // initChannel 18
            if (command.compareTo("18") == 0) {
                this.sProvider.initChannel(channel);
            }
            // getServer 20
            if (command.compareTo("20") == 0)
                resp.put("server", this.sProvider.getServer());

            // initAll 21
            if (command.compareTo("21") == 0)
                this.sProvider.initAll();
            // stopAll 22
            if (command.compareTo("22") == 0)
                this.sProvider.stopAll();
            // STATUS
            if (command.compareTo("STATUS") == 0)
                this.sProvider.requiredChannel(channel);

            // getDisabledDevices 25
            if (command.compareTo("25") == 0) {
                this.sProvider.requiredChannel(channel);
                List disabledDevicesList = this.sProvider.listDisabledDevices(channel);
                resp.put("disableddevices", disabledDevicesList);
            }

            // addServiceDevice 26
            if (command.compareTo("26") == 0) {
                this.sProvider.requiredChannel(channel);
                this.sProvider.addService(channel, device);
            }

            // Realizar test 31
            if (command.compareTo("31") == 0) {
                List test = new ArrayList();

                int n = opcion.length;
                for (int i = 0; i < n; i++) {

                    UCITester uciTest = new UCITester(opcion[i].split("~")[0]);
                    try {
                        uciTest.process();
                        test.add(opcion[i].split("~")[1] + " OK");
                    } catch (Exception ex) {
                        test.add(opcion[i].split("~")[1] + " " + ex.toString());
                    }

                }
                resp.put("test", test);
            }

            resp.put("response", SUCCESS);

        } catch (Exception e) {
            this.logger.throwing(e);
            resp.put("response", ERROR);
            resp.put("description", e.getMessage());
        } finally {
            da.closeSession();
        }

        return resp;
    }

    /**
     * Obtiene la lista de servicios.
     * 
     * @param pServer
     *            servidor
     * @param pChannel
     *            canal
     * @param device
     *            dispositivo
     * @param connector
     *            conector
     * @param estatus
     *            estado
     * @param connection
     * @return lista de servicios
     * @throws Exception
     *             Error de ejecucion
     */
    @SuppressWarnings("unchecked")
    public List<Object> getServicesList(String pServer, String pChannel, String device, String connector,
            String estatus, String connection) throws Exception {
        Map<String, Object> mParam = new HashMap<String, Object>();
        mParam.put("chanel", pChannel);
        mParam.put("device", device);
        mParam.put("connector", connector);
        mParam.put("status", estatus);
        mParam.put("connection", connection);
        Map m = execute(null, "3", mParam, new URL(pServer));
        return (List) m.get("services");
    }

    /**
     * Ejecuta el Comando.
     * 
     * @param pKey
     *            llave
     * @param pCommand
     *            comando a ejecutar
     * @param m
     *            mapa con los parametros
     * @param pServer
     *            servidor
     * @return resultado del comando Map
     * @throws Exception
     *             Error de ejecucion
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> execute(String pKey, String pCommand, Map<String, Object> m, URL pServer)
            throws Exception {
        if (pKey != null)
            m.put("server", pKey);
        m.put("command", pCommand);
        Map<String, Object> r = (Map<String, Object>) send(m, pServer);
        String response = (String) r.get("response");
        String description = (String) r.get("description");
        if (response.compareTo(SUCCESS) != 0)
            throw new UCIException(response, description);
        else
            return r;
    }

    /**
     * Envia un objeto por medio de un servidor con el conector..
     * 
     * @param msg
     *            mensaje con el comando
     * @param pServer
     *            servidor
     * @return objeto con el resultado del comando.
     * @throws Exception
     *             Error de ejecucion
     */
    private Object send(Object msg, URL pServer) throws Exception {
        URLConnection con = pServer.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream(); ObjectOutputStream oo = new ObjectOutputStream(out)) {
            oo.writeObject(msg);
            try (InputStream in = con.getInputStream(); ObjectInputStream io = new ObjectInputStream(in)) {
                io.setObjectInputFilter(SERIAL_FILTER);
                return io.readObject();
            }
        }
    }

    /**
     * Apagar el servicio.
     * 
     * @param pChannel
     *            canal para apagado del conector
     * @param pKey
     *            llave de identificacion del servicio
     * @exception Exception
     *                Error de ejecucion
     */
    private synchronized void shutdown(String pChannel, String pKey) throws Exception {
        while (this.monitor)
            wait();
        try {
            this.monitor = true;
            Channel channel = this.sProvider.channels.get(pChannel);
            Service ser = channel.getService(pKey);
            Controlador con = ser.getConnector();
            if (!con.isStarted())
                throw new UCIException("UCI-0011",
                        MessageFormat.format(ALREADY_STOPED, pKey, pChannel));
            try {
                con.shutdown();
            } catch (Exception e) {
                throw new Exception(e);
            }
            this.monitor = false;
            this.notify();
        } catch (Exception e1) {
            this.monitor = false;
            this.notify();
            throw new Exception(e1);
        }
    }

    /**
     * Partir el servicio.
     * 
     * @param pChannel
     *            Canal donde se necuentra el servicio
     * 
     * @param pKey
     *            llave de identificacion del servici
     * @exception Exception
     *                Error de ejecucion
     */
    private synchronized void startup(String pChannel, String pKey) throws Exception {
        while (this.monitor)
            wait();
        try {
            this.monitor = true;
            Channel channel = this.sProvider.channels.get(pChannel);
            Service ser = channel.getService(pKey);
            Parameters param = Parameters.getInstance();

            // Recargar las clases del servicio
            if (param.getValue("service.init.reload").compareTo("true") == 0) {
                ser.reload();
            }

            Controlador con = ser.getConnector();
            // verifica si el servicio esta apagado
            if (con.isStarted()) {
                throw new UCIException("UCI-0011",
                        MessageFormat.format(ALREADY_STARTED, pKey, pChannel));
            }
            con = this.sProvider.getConector(ser.getClassName(), pKey, ser.getChannel(), ser.getDispositivo());

            // para el mapeo de agrupador
            con.setGrouping(ser.getGrouping());

            // para el conjunto de parametros del servicio
            con.setParameters(ser.getParameters());
            if (!con.isStarted())
                con.startup();
            // setea el nuevo conector
            ser.setConnector(con);
            this.monitor = false;
            this.notify();
        } catch (UCIException e1) {
            this.monitor = false;
            this.notify();
            throw e1;
        } catch (Exception e1) {
            try {
                Channel channel = this.sProvider.channels.get(pChannel);
                Service ser = channel.getService(pKey);
                Controlador con = this.sProvider.getConector(ServiceProvider.DUMMY_CON, pKey, pChannel,
                        ser.getDispositivo());
                con.addMessage(ser.getDispositivo() + " " + e1.toString() + " : " + e1.getMessage(),
                        DeviceEventTypes.ERROR);
                ser.setConnector(con);
            } catch (Exception e) {
                this.logger.throwing(e);
            }
            this.monitor = false;
            this.notify();
            throw e1;
        }
    }

    /**
     * Obtiene el estatus de un servicio en un canal.
     * 
     * @param pChannel
     *            Canal donde se necuentra el servicio
     * @param pKey
     *            llave de identificacion del servicio
     * @return estado del servicio
     * @exception Exception
     *                Error de ejecucion
     */
    private synchronized String status(String pChannel, String pKey) throws Exception {
        while (this.monitor)
            wait();
        try {
            this.monitor = true;
            Channel channel = this.sProvider.channels.get(pChannel);
            Service ser = channel.getService(pKey);
            Controlador con = ser.getConnector();
            String status = "";
            try {
                status = con.getStatus();
            } catch (Exception e) {
                throw new Exception(e);
            }
            this.monitor = false;
            this.notify();
            return status;
        } catch (Exception e1) {
            this.monitor = false;
            this.notify();
            throw new Exception(e1);
        }
    }

    /**
     * Ejecuta el Comando.
     * 
     * @param pData
     *            parametros del comando
     * @return Mapa con la informacion del resultado del comando
     * @exception Exception
     *                Error de ejecucion
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> callDynamicCommand(Map pData) throws Exception {
        String sKey = (String) pData.get("KEY");
        String className = CommandsParameters.getInstance().getValue(sKey);

        Executable exe = (Executable) Class.forName(className, true, getClass().getClassLoader()).newInstance();
        return exe.execute(pData);
    }

}
