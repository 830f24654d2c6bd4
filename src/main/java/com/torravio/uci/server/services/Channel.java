/*
 * Keeps the services of one channel and starts and stops them on worker threads. startup() reads
 * the channel's devices from DataAccess and launches one Starter per device; each Starter builds a
 * connector through the provider and hands the service back through addService(Service).
 * shutdown() launches one Stoper per listed service. threadsCount counts live workers:
 * createStarter/createStoper raise it, each worker's endProcess() lowers it, and control() waits
 * for zero. The flags monitor (list changes and shutdown) and bStartup (startup) are read and set
 * only under this object's lock, with wait/notifyAll, so startup, shutdown and list changes run
 * one at a time.
 */
package com.torravio.uci.server.services;

import com.torravio.common.exception.TorravioException;
import com.torravio.hb.persistence.gene.Tchannels;
import com.torravio.hb.persistence.uci.Tdevice;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.ServiceProvider;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.manager.DeviceEventTypes;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Channel {

    /**
     * Mensaje de error - servicio no encontrado
     */
    private static final String UNFOUND = "El servicio {0} no fue encontrado para el canal {1}";

    /**
     * Mensaje de error - servicio ya esta detenido
     */
    private static final String ALREADY_STOPED = "El servicio {0}  del canal {1} ya se encuentra detenido";

    private String description;

    private String name;

    private String server;

    private List<Service> services;

    private ServiceProvider provider = null;

    private boolean bStartup = false;

    private boolean monitor = false;

    private int threadsCount = 0;

    private int threadsMax = 0;

    private UCILogger logger;

    /**
     * The channel name comes from the key's ccanal value; the server string is later used to pick
     * which device rows to load for this channel.
     */
    public Channel(Tchannels pChannel, String pServer) throws Exception {
        super();
        this.name = pChannel.getPk().getCcanal();
        this.description = pChannel.getDescripcion();
        this.server = pServer;
        this.services = new ArrayList<Service>();
        this.logger = UCILogger.getInstance();

        try {
            // Any failure reading server.init.threads gives -1, and createStarter/createStoper
            // throttle only when threadsMax > 0, so both 0 and -1 mean no limit on workers.
            this.threadsMax = Parameters.getInstance().getIntValue(
                    "server.init.threads");
        } catch (Exception e1) {
            this.threadsMax = -1;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setProvider(ServiceProvider provider) {
        this.provider = provider;
    }

    public ServiceProvider getProvider() {
        return this.provider;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return this.server;
    }

    /**
     * Linear search that returns the first service whose device code equals pName. A missing
     * device throws UCI-0020 instead of returning null, so addService(String) tests for presence
     * by catching that exception.
     */
    public Service getService(String pName) throws Exception {
        Service ser = null;
        int n = this.services.size();

        for (int i = 0; i < n; i++) {
            Service s = this.services.get(i);

            if (s.getDispositivo().compareTo(pName) == 0) {
                ser = s;
                break;
            }
        }
        if (ser == null) {
            throw new UCIException("UCI-0020",
                    MessageFormat.format(Channel.UNFOUND, pName, this.name));
        }
        return ser;
    }

    /**
     * Returns the same list object that addService, removeService and initServices change, not a
     * copy.
     */
    public List<Service> getServices() {
        return services;
    }

    public int getServicesCount() throws Exception {
        return this.services.size();
    }

    /**
     * True as soon as one service's connector reports started, so a channel with a single running
     * device counts as started; an empty list gives false.
     */
    public synchronized boolean isStarted() throws Exception {
        Iterator<Service> it = this.services.iterator();

        while (it.hasNext()) {
            Service ser = it.next();
            if (ser.getConnector().isStarted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * These methods are synchronized, so monitor is seen set here only while its holder has
     * released the lock inside wait(), as shutdown() does in control(). Adding therefore blocks
     * for the whole of a full shutdown. There is no duplicate check on this path; only
     * addService(String) rejects a device that is already listed.
     */
    public synchronized void addService(Service pService) throws Exception {
        while (this.monitor) {
            this.wait();
        }

        try {
            this.monitor = true;
            this.services.add(pService);
        } catch (Exception e) {
            e.printStackTrace();
            this.monitor = false;
            this.notifyAll();
            throw new Exception(e);
        }

        this.monitor = false;
        this.notifyAll();
    }

    /**
     * Starts one device on demand. A device already listed is rejected with UCI-0012. Otherwise a
     * bare Service is filled by reload(), and its connector is built, configured and started if it
     * is not already running. Unlike Starter, the init flag is not consulted here, so the device
     * is started whatever that flag says.
     */
    public synchronized void addService(String pDevice) throws Exception {
        Service service = null;

        try {
            service = this.getService(pDevice);
        } catch (UCIException e) {
            service = null;
        }
        if (service != null) {
            throw new UCIException("UCI-0012", "El dispositivo(" + pDevice
                    + ") ya se encuentra iniciado para el canal " + this.getName());
        }
        // Only channel and device code matter here; reload() overwrites the class name,
        // parameters, type, grouping and init from the database.
        service = new Service("", null, "", this.name, pDevice, "");
        service.reload();

        String className = service.getClassName();
        String sChannel = service.getChannel();
        String sDispositivo = service.getDispositivo();
        Controlador con = null;

        try {
            con = this.provider.getConector(className, sDispositivo, sChannel, sDispositivo);

            con.setGrouping(service.getGrouping());
            con.setParameters(service.getParameters());

            if (!con.isStarted()) {
                con.startup();
            }
            service.setConnector(con);
            this.addService(service);
        } catch (Exception e) {
            // On any failure the device is still listed, but with a DUMMY_CON connector that
            // carries an ERROR event with the exception text, so the failure stays visible on the
            // device.
            con = this.provider.getConector(ServiceProvider.DUMMY_CON, sDispositivo, sChannel, sDispositivo);
            con.addMessage(sDispositivo + " " + e.toString() + ":"
                    + e.getMessage(), DeviceEventTypes.ERROR);
            service.setConnector(con);
            this.addService(service);
            this.logger.throwing(e);
        }
    }

    /**
     * Blocks until every launched Starter or Stoper has called endProcess(). wait() releases the
     * lock, which lets those threads enter addService and endProcess while this waits.
     */
    public synchronized void control() throws Exception {
        while (this.threadsCount > 0) {
            this.wait();
        }
    }

    /**
     * Clamped at zero so an extra call cannot drive the count negative. Example: three Starters
     * take the count 3, 2, 1, 0, and the last notifyAll lets control() return.
     */
    public synchronized void endProcess() throws Exception {
        this.threadsCount--;
        if (this.threadsCount < 0) {
            this.threadsCount = 0;
        }
        this.logger.debug(this.name + " Faltan finalizar " + this.threadsCount);
        this.notifyAll();
    }

    /**
     * An unknown name makes getService throw UCI-0020; monitor is cleared and waiters are woken
     * before the rethrow. The service leaves the list before its connector is shut down, and a
     * UCIException from that shutdown is only logged, so the removal stands.
     */
    public synchronized void removeService(String pName) throws Exception {
        Service ser = null;

        while (this.monitor) {
            this.wait();
        }

        try {
            this.monitor = true;
            ser = this.getService(pName);
            this.services.remove(ser);
            Controlador con = null;

            try {
                con = ser.getConnector();
                con.shutdown();
            } catch (UCIException e) {
                this.logger.warning(e.getMessage());
            }
        } catch (Exception e1) {
            this.monitor = false;
            this.notifyAll();
            throw e1;
        }
        this.monitor = false;
        this.notifyAll();
    }

    /**
     * Metodo permite apagar por tipo de dispositivo
     * @param pType Tipo de dispositivo
     * @throws Exception Error del sistema
     */
    public synchronized void shutdown(String pType) throws Exception {
        // Stops, in the calling thread, the connectors of services whose type equals pType, and
        // skips all others. An already stopped connector raises UCI-0021, which is logged as a
        // warning, and the loop goes on. Services are not removed from the list.
        Service ser = null;

        while (this.monitor) {
            this.wait();
        }

        this.monitor = true;
        try {
            for (Iterator<Service> it = this.services.iterator(); it.hasNext();) {
                try {
                    ser = it.next();
                    if (ser.getType().compareTo(pType) != 0) {
                        continue;
                    }
                    String key = ser.getDispositivo();
                    if (ser == null) {
                        throw new UCIException("UCI-0021",
                                MessageFormat.format(Channel.UNFOUND, key, this.name));
                    }
                    Controlador con = ser.getConnector();
                    if (!con.isStarted()) {
                        throw new UCIException("UCI-0021",
                                MessageFormat.format(Channel.ALREADY_STOPED, key, this.name));
                    }
                    con.shutdown();
                } catch (UCIException e) {
                    this.logger.warning(e.getMessage());
                }
            }
        } catch (Exception e1) {
            this.monitor = false;
            this.notifyAll();
            throw e1;
        }
        this.monitor = false;
        this.notifyAll();
    }

    /**
     * One Stoper is started per service and then the method waits for all of them. monitor stays
     * set during the wait, so add and remove calls block until it ends. Services remain in the
     * list. A running startup is let finish first, since its Starters add their services.
     */
    public synchronized void shutdown() throws Exception {
        while (this.monitor || this.bStartup) {
            this.wait();
        }

        this.monitor = true;
        try {
            for (Iterator<Service> it = this.services.iterator(); it.hasNext();) {
                Service ser = it.next();
                this.createStoper(ser);
            }
            this.control();
        } catch (Exception e1) {
            this.monitor = false;
            this.notifyAll();
            throw e1;
        }

        this.monitor = false;
        this.notifyAll();
    }

    /**
     * A TorravioException with code HB004 ends startup quietly. The finally block always clears
     * bStartup and wakes the waiters. A running shutdown is let finish first.
     */
    public synchronized void startup() throws Exception {
        while (this.bStartup || this.monitor) {
            this.wait();
        }

        this.bStartup = true;
        try {
            this.initServices();
        } catch (TorravioException e1) {
            if (e1.getCode().compareTo("HB004") == 0) {
                return;
            } else {
                throw e1;
            }
        } finally {
            this.bStartup = false;
            this.notifyAll();
        }
    }

    /**
     * Each row is [Tdevice, connector class name]. The map is keyed by device code, so a repeated
     * code keeps only its last row, and HashMap order means Starters launch in no set order.
     * setInit turns a null flag into "1".
     */
    private Map<String, Service> getInitServicesByChannel(String pChannel) throws Exception {
        List<Object[]> servicesList = new DataAccess().getServiceList(pChannel, this.server);
        this.logger.debug("Se reconsulta el conjunto de servicios para el canal: " + pChannel + " " + servicesList.size());
        Map<String, Service> h = new HashMap<String, Service>();
        for (Object[] objects : servicesList) {
            Tdevice device = (Tdevice) objects[0];

            Service ser = new Service((String) objects[1], null,
                    device.getParametros(), device.getPk().getCcanal(),
                    device.getPk().getCdispositivo(),
                    device.getCtipocontrolador());
            ser.setGrouping(device.getAgrupamiento());
            ser.setInit(device.getIniciar());
            h.put(device.getPk().getCdispositivo(), ser);
        }
        return h;
    }

    /**
     * The worker is counted only after start(), but the count cannot fall early: endProcess is
     * synchronized on this object and cannot run until this method returns. With threadsMax 2 the
     * check passes at counts 0, 1 and 2, so a third Starter starts before the loop waits at 3;
     * endProcess wakes it.
     */
    private synchronized void createStarter(String pKey, Service pService)
            throws Exception {
        if (this.threadsMax > 0) {
            while (this.threadsCount > this.threadsMax) {
                this.logger.warning("Máximo número de mensajes en vuelo: "
                        + this.name + " " + this.threadsCount);
                this.wait();
            }
        }
        Starter st = new Starter(this, pService, pKey);

        st.start();
        this.threadsCount++;
        this.logger.debug(this.name + " Se crean " + this.threadsCount
                + " Starters");
        this.notifyAll();
    }

    /**
     * Uses the same throttle and counting as createStarter, but for Stoper threads.
     */
    private synchronized void createStoper(Service pService) throws Exception {
        if (this.threadsMax > 0) {
            while (this.threadsCount > this.threadsMax) {
                this.logger.warning("Máximo número de mensajes en vuelo: "
                        + this.name + " " + this.threadsCount);
                this.wait();
            }
        }
        Stoper st = new Stoper(this, pService);

        st.start();
        this.threadsCount++;
        this.notifyAll();
    }

    /**
     * The list is cleared first, so services reappear only as their Starters finish and call
     * addService. A failure launching one Starter is logged with its key, and the rest are still
     * launched. control() then waits for all of them before startup() clears bStartup.
     */
    private void initServices() throws Exception {
        this.services.clear();

        Map<String, Service> serv = this.getInitServicesByChannel(this.name);

        for (Iterator<String> it = serv.keySet().iterator(); it.hasNext();) {
            String key = it.next();

            try {
                Service service = serv.get(key);

                /*
                 * Se invoca un hilo de inicializacion por cada dispositivo
                 */
                this.createStarter(key, service);
            } catch (Exception e) {
                UCILogger.getInstance().warning(key + " " + e.getMessage());
            }
        }

        this.control();
    }

    /**
     * Shows the name and the current number of listed services, for example "Channel X[3]".
     */
    @Override
    public String toString() {
        return "Channel " + this.name + "[" + this.services.size() + "]";
    }
}
