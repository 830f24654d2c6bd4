package com.torravio.uci.server.sender;

import com.torravio.uci.client.ChannelLogger;
import com.torravio.uci.client.DeviceAddress;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.jms.Responses;
import com.torravio.uci.server.jms.Sender;
import com.torravio.uci.server.manager.DataAccess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ObjectMessage;

/**
 * Clase encargada del envio de los mensajes al bus de comunicaciones
 * segun el tipo de envio.
 */
public final class MessageSender {

    private String channel;

    private String dispositivoResp;

    private String dispositivo;

    private String server;

    private String identifier;

    private Serializable message;

    private int timeout;

    private int lTimeout;

    private SendType messageType;

    private String prioridad;

    private String expirity;

    private String grouping;

    private String localServer = null;

    private UCILogger logger;

    /**
     * Variable de mensajes recibidos
     */
    private static Map<String, Serializable> responses = null;

    /**
     * Instancia singleton de la clase
     */
    private static MessageSender instance = null;

    /**
     * Constructor del tipo de objeto
     * @throws Exception
     */
    private MessageSender() throws Exception {
        // The map is static and shared by every MessageSender, so responses stored through the
        // singleton can be read by any instance that knows the identifier.
        if (MessageSender.responses == null) {
            MessageSender.responses = new HashMap<String, Serializable>();
        }
    }

    /**
     * Constructor del objeto
     * @param pMessage             Mensaje a enviar
     * @param pIdentifier          Identificador de la respuesta
     * @param pAddress             Direccion del dispositivo
     * @param pTimeout             Segundos de timeout
     * @param pMessageType         Tipo de mensaje (REQUEST, RESPONSE, ADVICE)
     *
     * @throws Exception
     */
    public MessageSender(Serializable pMessage, String pIdentifier,
            DeviceAddress pAddress, int pTimeout, SendType pMessageType)
            throws Exception {
        // Defaults are priority "1" and expiry "15". The empty local server falls back to
        // Sender.server, and the empty grouping falls back to the address grouping.
        this(pMessage, pIdentifier, pAddress, pTimeout, pMessageType, "1", "15",
                "", "");
    }

    /**
     * Constructor del objeto
     * @param pMessage             Mensaje a enviar
     * @param pIdentifier          Identificador de la respuesta
     * @param pAddress             Direccion del dispositivo
     * @param pTimeout             Segundos de timeout
     * @param pMessageType         Tipo de mensaje (REQUEST, RESPONSE, ADVICE)
     * @param pPrioridad           Prioridad del mensaje
     * @param pExpirity            Tiempo de expiracion
     * @param pLocalServer         Nombre del servidor local
     *
     * @throws Exception
     */
    public MessageSender(Serializable pMessage, String pIdentifier,
            DeviceAddress pAddress, int pTimeout, SendType pMessageType,
            String pPrioridad, String pExpirity, String pLocalServer,
            String pGrouping)
            throws Exception {
        super();
        this.logger = UCILogger.getInstance();

        // A null or empty grouping takes the address grouping instead.
        if ((pGrouping != null) && (pGrouping.compareTo("") != 0)) {
            this.grouping = pGrouping;
        } else {
            this.grouping = pAddress.getGrouping();
        }
        // pLocalServer must not be null, because compareTo on null throws NullPointerException.
        this.localServer = ((pLocalServer.compareTo("") == 0) ? Sender.server
                : pLocalServer);
        this.message = pMessage;
        this.channel = pAddress.getChannel();
        this.dispositivo = pAddress.getDevice();
        this.dispositivoResp = pAddress.getResponseDevice();
        this.server = pAddress.getServer();
        // When the address has no separate response device, responses are keyed by the sending
        // device.
        if (this.dispositivoResp == null) {
            this.dispositivoResp = dispositivo;
        }
        this.timeout = pTimeout;
        // lTimeout keeps the timeout in seconds for receive().
        this.lTimeout = timeout;
        this.messageType = pMessageType;
        this.prioridad = pPrioridad;
        this.expirity = pExpirity;
        // This is the key into the shared responses map; for example channel "C1", response device
        // "D2" and id "77" give "C1.D2.77".
        this.identifier = channel + "." + dispositivoResp + "." + pIdentifier;

        // A negative timeout makes receive do a single lookup. This removes any stale response
        // left under the same identifier, so a later receive() cannot return it. Failures here are
        // only logged.
        if (this.messageType == SendType.REQUEST) {
            try {
                Serializable requestedMessage = this.receive(-10.);

                if (requestedMessage != null) {
                    this.logger.warning("Respuesta Extemporánea  id:"
                            + this.identifier);
                }
            } catch (Exception e) {
                this.logger.warning(e.getMessage());
            }
        }
    }

    /**
     * remove() hands each response out only once and returns null when none is stored.
     */
    public synchronized Serializable getResponse(String id) throws Exception {
        if (MessageSender.responses == null) {
            MessageSender.responses = new HashMap<String, Serializable>();
        }

        return MessageSender.responses.remove(id);
    }

    /**
     * A second response under the same id replaces the first one. Both methods run on the
     * singleton and are synchronized, since reply and request threads share the map.
     */
    public synchronized void addRequestedResponse(String id, Serializable pMessage)
            throws Exception {
        if (MessageSender.responses == null) {
            MessageSender.responses = new HashMap<String, Serializable>();
        }

        MessageSender.responses.put(id, pMessage);
    }

    public Serializable receive() throws Exception, UCIException {
        return this.receive(this.lTimeout);
    }

    /**
     * The check runs before any JMS message is created, so a device without a server fails with
     * UCI-0011 and nothing is sent.
     */
    public void send() throws Exception {
        if (this.server == null) {
            throw new UCIException("UCI-0011",
                    "El dispositivo no posee conexion |"
                    + this.dispositivoResp + "|");
        }
        Responses resp = Responses.getInstance(true);
        ObjectMessage msg = resp.createObjectMessage(this.grouping, null);

        msg.setStringProperty("CHANNEL", this.channel);
        msg.setStringProperty("DISPOSITIVO", this.dispositivo);
        msg.setStringProperty("SERVER", this.server);
        msg.setIntProperty("TIMEOUT", timeout);
        msg.setStringProperty("MESSAGE_TYPE", this.messageType.getCode());
        msg.setStringProperty("PRIORIDAD", this.prioridad);
        msg.setStringProperty("EXPIRITY", this.expirity);

        // Only requests record their identifier, and they do it before the message goes out.
        if (this.messageType == SendType.REQUEST) {
            new DataAccess().addIdentifier(this.identifier, this.localServer);
        }

        this.logger.info("Mensaje para canal externo " + this.channel
                + " dispositivo " + this.dispositivo + " servidor "
                + this.server);
        msg.setObject(this.message);
        resp.send(msg, this.grouping, null);
        // The channel log runs only after send returns; if send throws, the message is not logged.
        ChannelLogger.getInstance(this.channel).addMessage(this.message, true);
    }

    private Serializable receive(double pTimeOut) throws Exception {
        return this.receiveResponse(null, pTimeOut);
    }

    /**
     * Espera la respuesta en intervalos de 10 ms; con timeout negativo solo
     * consulta una vez.
     */
    private Serializable receiveResponse(Serializable msg, double pTimeOut)
            throws Exception {
        // count is in milliseconds. For example, a timeout of 5 gives about 500 polls, 10 ms
        // apart, before UCI-0010. A timeout of 0 gives one lookup and then the exception, and a
        // negative timeout gives one lookup that returns null instead of throwing.
        int count = 0;

        for (;;) {
            msg = MessageSender.getInstance().getResponse(this.identifier);
            if ((pTimeOut < 0) || (msg != null)) {
                return msg;
            }
            if (count >= (pTimeOut * 1000)) {
                throw new UCIException("UCI-0010",
                        "Timeout de espera en la lectura de mensajes "
                        + (count / 1000) + " " + this.identifier
                        + " DeviceAddress: " + channel + "/" + dispositivo
                        + ":" + dispositivoResp);
            } else {
                Thread.sleep(10);
                count += 10;
            }
        }
    }

    /**
     * Creation is serialized on the class so only one instance, and one responses map, is ever
     * built.
     */
    public static MessageSender getInstance() throws Exception {
        synchronized (MessageSender.class) {
            if (MessageSender.instance == null) {
                MessageSender.instance = new MessageSender();
            }
        }
        return MessageSender.instance;
    }
}
