/*
 * Reads and updates device, channel, application-server and pending-message-identifier records
 * through Hibernate, keeping one session and at most one transaction per thread. Two per-thread
 * flags drive this: begin starts a transaction only when none is marked open, commit and rollback
 * act only when one is, and close releases only a session opened through open. addMessage is the
 * main path: it updates the device's online status, server binding and FIT availability, may
 * record the event, and commits once if any step changed data. addIdentifier, addMessage,
 * cleanMessageId and setServerStatus roll back and rethrow on failure, while auditMessage logs and
 * swallows errors.
 */
package com.torravio.uci.server.manager;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.CallerFinder;
import com.torravio.hb.persistence.gene.Tchannels;
import com.torravio.hb.persistence.gene.TchannelsKey;
import com.torravio.hb.persistence.gene.channel.Tchanneltransactions;
import com.torravio.hb.persistence.uci.Tanswerpendantmessageid;
import com.torravio.hb.persistence.uci.Tapplicationserver;
import com.torravio.hb.persistence.uci.Tdevice;
import com.torravio.hb.persistence.uci.TdeviceKey;
import com.torravio.hb.persistence.uci.Teventdevice;
import com.torravio.hb.persistence.uci.TeventdeviceKey;
import com.torravio.hb.persistence.uci.Tfitdevice;
import com.torravio.hb.persistence.uci.TfitdeviceKey;
import com.torravio.uci.client.Message;
import com.torravio.uci.client.ProcessMessage;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.jms.Sender;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Clase con metodos varios para leer y modificar informacion en la base de datos
 *
 */
public class DataAccess {
    private static final UCILogger LOGGER = UCILogger.getInstance();
    /**
     * Per-thread flag, false at start, set by begin and cleared by commit, rollback and close; it
     * lets several steps of one operation share a single transaction.
     */
    private static final ThreadLocal<Boolean> HAS_TRANSACTION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Per-thread flag set only by the instance open method; the static openSession leaves it
     * false, and close releases a session only when it is true.
     */
    private static final ThreadLocal<Boolean> SESSION_OPENED = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Agrega un identificador
     *
     * @param pIdentifier
     * @param pServer
     * @throws Exception
     */
    public void addIdentifier(String pIdentifier, String pServer) throws Exception {
        // The session is opened if needed but not closed here, so it stays bound to the thread for
        // later calls.
        this.initSession(CallerFinder.getCallerName());
        try {
            this.begin(CallerFinder.getCallerName());
            // An existing row with the same identifier is deleted inside this same transaction,
            // because the begin inside removeUsedIdentifier does nothing once a transaction is
            // open; the new row then replaces it before the single commit.
            Tanswerpendantmessageid id = this.existsIdentifier(pIdentifier);
            if (id != null) {
                this.removeUsedIdentifier(id);
            }

            id = new Tanswerpendantmessageid(pIdentifier);
            id.setCservidoraplicacion(pServer);
            id.setIngreso(new Timestamp(System.currentTimeMillis()));

            LOGGER.debug("Agregando nuevo identificador [" + pIdentifier + "] para el servidor " + pServer);
            Helper.save(id);
            this.commit(CallerFinder.getCallerName());

        } catch (Exception e) {
            this.rollback(CallerFinder.getCallerName());
            throw e;
        }
    }

    // agrega una entrada a tabla tdeviceevent sea connect, disconnect
    // actualiza tabla tduevie: cservidorapli, enlinea = 1 (conectado)

    public void addMessage(String pChannel, String pDispositivo, DeviceEventTypes pEvent,
            int pSequence, String pData) throws Exception {
        this.addMessage(pChannel, pDispositivo, pEvent, pSequence, pData, CallerFinder.getCallerName());
    }

    /**
     * Example: a DISCONNECT for an online, exclusive FIT device begins a transaction, sets enlinea
     * to "0", keeps its server, sets the FIT row's disponible to "0" if it differs, may save the
     * event, commits once and closes the session.
     */
    public void addMessage(String pChannel, String pDispositivo, DeviceEventTypes pEvent,
            int pSequence, String pData, String callerName) throws Exception {
        // Set to true by any step that opened the transaction and changed data. It decides whether
        // to commit here; on failure any open transaction is rolled back.
        boolean commit = false;
        try {
            LOGGER.debug("Creando evento " + pEvent + " " + pChannel + "/" + pDispositivo + "...");
            this.initSession(callerName);
            // INIT and ERROR change no status, and saveEvent records only CONNECT and DISCONNECT,
            // so these events commit nothing.
            if (pEvent == DeviceEventTypes.CONNECT) {
                // cuado es un evento connect cambiamos el estado a conectado, "1"
                commit = this.setDeviceStatus("1", pChannel, pDispositivo, commit, callerName);
            }
            if ((pEvent == DeviceEventTypes.DISCONNECT) || (pEvent == DeviceEventTypes.FINISH)) {
                // cuado es un evento disconnect cambiamos el estado a desconectado, "0"
                commit = this.setDeviceStatus("0", pChannel, pDispositivo, commit, callerName);
            }

            // The flag is passed through, so saveEvent returns true when an earlier step changed
            // data even if it saves no event itself.
            if (this.saveEvent(pChannel, pDispositivo, pEvent, pData, pSequence, commit, callerName)) {
                this.commit(callerName);
            }

        } catch (Exception e) {
            this.rollback(callerName);
            throw e;
        } finally {
            // Only a session opened by open on this thread is closed; one opened through the
            // static openSession stays open.
            this.close(callerName);
        }
    }

    /**
     * Nothing is written for channel "FIT", for a missing message or for a message without
     * transaction data; a failure is logged and rolled back but not rethrown.
     */
    public void auditMessage(String channel, String dispositivo, String identifier, ProcessMessage pProcessMessage, String type) {
        try {
            if (channel.compareTo("FIT") == 0) {
                return;
            }
            Message message = pProcessMessage.getMessage();
            if (message == null) {
                return;
            }
            Tchanneltransactions trn = message.getTransactionData();
            if (trn == null) {
                return;
            }
            this.initSession(CallerFinder.getCallerName());
            this.begin(CallerFinder.getCallerName());
            LOGGER.debug("Guardando informacion de transacciones por canal " + channel + ":" + dispositivo);
            Helper.saveOrUpdate(trn);
            this.commit(CallerFinder.getCallerName());
        } catch (Exception e) {
            UCILogger.getInstance().throwing(e);
            try {
                this.rollback(CallerFinder.getCallerName());
            } catch (Exception e1) {
                LOGGER.throwing(e1);
            }
        }
    }

    /**
     * Limpia los id de mensajes con mas de una hora de antiguedad
     *
     * @return siempre null
     * @throws Exception
     */
    public String cleanMessageId() throws Exception {
        this.initSession(CallerFinder.getCallerName());
        try {
            // Example: if the current time is 10:30, the parameter ref is 9:30, and every row with
            // ingreso before 9:30 is deleted.
            SQLQuery qry = Helper.createSQLQuery("delete from tmensajespendientesrespuestaid where ingreso<:ref");
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.HOUR, -1);
            qry.setTimestamp("ref", new Timestamp(cal.getTimeInMillis()));

            // The transaction starts only right before the delete; if anything earlier fails,
            // rollback finds no open transaction and does nothing.
            this.begin(CallerFinder.getCallerName());
            int deletedRecords = qry.executeUpdate();
            LOGGER.debug("Numero de mensajes pendiente de respuesta eliminados: " + deletedRecords);
            this.commit(CallerFinder.getCallerName());
        } catch (Exception e) {
            this.rollback(CallerFinder.getCallerName());
            throw e;
        }
        return null;
    }

    /**
     * Callers treat a null result as meaning the identifier is not stored.
     */
    public Tanswerpendantmessageid existsIdentifier(String pIdentifier) throws Exception {
        this.initSession(CallerFinder.getCallerName());
        return (Tanswerpendantmessageid) Helper.getBean(Tanswerpendantmessageid.class, pIdentifier);
    }

    public Tchannels getChannel(String pChannel) throws Exception {
        this.initSession(CallerFinder.getCallerName());
        // The key fixes language "ES" and the default expiry timestamp as the valid-to date, so
        // only the record carrying that expiry is read.
        TchannelsKey key = new TchannelsKey("ES", pChannel, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return (Tchannels) Helper.getBean(Tchannels.class, key);
    }

    public List<Tchannels> getChannelList() throws Exception {
        this.initSession(CallerFinder.getCallerName());
        UtilHB hqlUtil = new UtilHB(Helper.getSession());
        // "order by 1" sorts by the first selected column.
        String hql = " from com.torravio.hb.persistence.gene.Tchannels c where c.pk.fhasta=:fhasta " +
                " and c.pk.cidioma = :idioma " +
                " order by 1";
        hqlUtil.setSentence(hql);
        hqlUtil.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        hqlUtil.setString("idioma", "ES");
        return hqlUtil.getList();
    }

    public Tdevice getDeviceData(String pChannel, String pDispositivo) throws Exception {
        this.initSession(CallerFinder.getCallerName());
        TdeviceKey dKey = new TdeviceKey(pChannel, pDispositivo);
        Tdevice device = (Tdevice) Helper.getBean(Tdevice.class, dKey);
        // A missing device, or one whose enlinea is "0", is rejected with UCI-0015 instead of being returned.
        if (device == null || device.getEnlinea().compareTo("0") == 0) {

            throw new UCIException("UCI-0015", "El dispositivo " + pChannel + ":" + pDispositivo
                    + " no posee conexion");
        }
        return device;
    }


    /**
     * Returns one row as an array of the Tdevice and its controller type's metodo; a device
     * without a controller type, or without a controller record at the default expiry, does not
     * match.
     */
    public Object[] getServiceDetail(String pChannel, String pDispositivo) throws Exception {
        this.initSession(CallerFinder.getCallerName());
        String hql = "select d, t.metodo "
                + " from com.torravio.hb.persistence.uci.Tdevice d, com.torravio.hb.persistence.uci.Tcontrollertype t"
                + " where d.pk.ccanal = :channel and d.pk.cdispositivo = :device "
                + " and  d.ctipocontrolador is not null and  d.ctipocontrolador = t.pk.ctipocontrolador and t.pk.fhasta=:fhasta";
        UtilHB hqlUtil = new UtilHB(Helper.getSession());
        hqlUtil.setSentence(hql);
        hqlUtil.setString("channel", pChannel);
        hqlUtil.setString("device", pDispositivo);
        hqlUtil.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return (Object[]) hqlUtil.getObject();
    }

    public List<Object[]> getServiceList(String pChannel, String pServer) throws Exception {
        this.initSession(CallerFinder.getCallerName());
        // Example with server "S1": an exclusive device bound to "S1" is listed, an exclusive
        // device bound to "S2" is not, and every non-exclusive device of the channel is listed.
        String hql = "select d, t.metodo "
                + " from com.torravio.hb.persistence.uci.Tdevice d, com.torravio.hb.persistence.uci.Tcontrollertype t"
                + " where d.pk.ccanal = :channel"
                + " and  d.ctipocontrolador is not null and  d.ctipocontrolador = t.pk.ctipocontrolador and t.pk.fhasta=:fhasta"
                + " and ((d.cservidoraplicacion = :server and d.exclusiva = '1') or "
                + "  d.exclusiva = '0') order by d.pk.cdispositivo";
        UtilHB hqlUtil = new UtilHB(Helper.getSession());
        hqlUtil.setSentence(hql);
        hqlUtil.setString("channel", pChannel);
        hqlUtil.setString("server", pServer);
        hqlUtil.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return hqlUtil.getList();
    }

    /**
     * The delete joins the open transaction or starts one, but nothing is committed here; the
     * caller must commit, as addIdentifier does.
     */
    public void removeUsedIdentifier(Tanswerpendantmessageid pIdentifier) throws Exception {
        this.initSession(CallerFinder.getCallerName());
        this.begin(CallerFinder.getCallerName());
        LOGGER.debug("Eliminando identificador ya usado : " + pIdentifier.getPk());
        Helper.delete(pIdentifier);
    }

    /**
     * Returns the incoming commit flag, turned to true by any change made here; every change calls
     * begin first, which joins an already open transaction.
     */
    private boolean setDeviceStatus(String pStatus, String pChannel, String pName,
            boolean commit, String callerName) throws Exception {
        TdeviceKey k = new TdeviceKey(pChannel, pName);
        Tdevice device = (Tdevice) Helper.getBean(Tdevice.class, k);
        // A device without a row is skipped and leaves the flag as it came.
        if (device == null) {
            return commit;
        }
        if (!pStatus.equals(device.getEnlinea())) {
            // si el estado en linea del dispositivo es distinto se pone el nuevo estado
            this.begin(callerName);
            device.setEnlinea(pStatus);
            LOGGER.debug("Cambiando estado en linea [" + pStatus + "] de dispositivo " + pName + " canal " + pChannel);
            commit = true;
        }

        // Online branch: the device is bound to this server when its stored server differs, e.g.
        // stored "S2" with Sender.server "S1" becomes "S1".
        if (pStatus.compareTo("0") != 0) {
            // teniendo como estado enlinea=1 (enlinea), almacenamos el servidor de app
            if (!Sender.server.equals(device.getCservidoraplicacion())) {
                this.begin(callerName);
                device.setCservidoraplicacion(Sender.server);
                Helper.save(device);
                commit = true;
            }
            commit = this.updateFITDeviceStatus(device, "1", commit, callerName);

            // con estado fuera de linea (0), si no es exclusiva, eliminamos el servidor de app
        } else {
            // Offline branch: exclusive devices keep their server binding, and a blank binding
            // needs no change.
            if (device.getExclusiva().compareTo("1") != 0 && StringUtils.isNotBlank(device.getCservidoraplicacion())) {
                this.begin(callerName);
                device.setCservidoraplicacion(null);
                Helper.save(device);
                commit = true;
            }
            commit = this.updateFITDeviceStatus(device, "0", commit, callerName);
        }
        return commit;
    }

    /**
     * When the stored status already equals the requested one, the method returns before any
     * transaction is begun.
     */
    public void setServerStatus(String pStatus, String pName) throws Exception {
        try {
            this.initSession(CallerFinder.getCallerName());
            Tapplicationserver srv = (Tapplicationserver) Helper.getBean(Tapplicationserver.class, pName);
            if (pStatus.equals(srv.getEnlinea())) {
                return;
            }
            this.begin(CallerFinder.getCallerName());
            srv.setEnlinea(pStatus);
            LOGGER.debug("Cambiando el estado del servidor " + pName + ("1".equals(pStatus) ? "en linea" : "fuera de linea"));
            Helper.save(srv);
            this.commit(CallerFinder.getCallerName());
        } catch (Exception e) {
            this.rollback(CallerFinder.getCallerName());
            throw e;
        }
    }

    private boolean saveEvent(String pChannel, String pDispositivo, DeviceEventTypes pEvent, String pData,
            int pSequence, boolean commit, String callerName) throws Exception {
        TdeviceKey k = new TdeviceKey(pChannel, pDispositivo);
        Tdevice device = (Tdevice) Helper.getBean(Tdevice.class, k);
        if (device == null) {
            return commit;
        }
        Configuration param = Parameters.getConfig();
        // Events are stored only when the configuration key uci.events.save is true; it defaults
        // to false.
        boolean saveEvents = param.getBoolean("uci.events.save", false); 
        // Devices of controller types CONS, ROUT and TCRR never get event rows, and FINISH, INIT
        // and ERROR are never recorded.
        if (!"CONS".equals(device.getCtipocontrolador())
                && !"ROUT".equals(device.getCtipocontrolador())
                && !"TCRR".equals(device.getCtipocontrolador()) && ((pEvent == DeviceEventTypes.CONNECT)
                || (pEvent == DeviceEventTypes.DISCONNECT)) && saveEvents) {
            // The key takes the database's timestamp, and the event stores the enum's one-letter
            // code, e.g. "C" for CONNECT.
            TeventdeviceKey key = new TeventdeviceKey(pChannel, ApplicationDates.getDBTimestamp(Helper.getSession()),
                    pDispositivo);
            Teventdevice event = new Teventdevice(key, pEvent.getCode());
            this.begin(callerName);
            event.setCservidoraplicacion(Sender.server);
            String data = pData;
            // Example: 150 characters of data are cut to the first 120; 120 or fewer are kept
            // whole.
            if (data.length() > 120) {
                data = data.substring(0, 120);
            }
            event.setDatosevento(data);
            event.setSsecuencia(pSequence);
            Helper.save(event);
            commit = true;
        }
        return commit;
    }

    /**
     * Acts only for controller types FIT, FITL and FITS; the row is keyed by channel, device and
     * the configured uci.server.name.
     */
    private boolean updateFITDeviceStatus(Tdevice device, String pStatus, boolean commit, String callerName)
            throws Exception {
        if ("FIT".equals(device.getCtipocontrolador())
                        || "FITL".equals(device.getCtipocontrolador())
                        || "FITS".equals(device.getCtipocontrolador())) {
            Configuration param = Parameters.getConfig();
            String aplicationServer = param.getString("uci.server.name");
            TfitdeviceKey kFit = new TfitdeviceKey(device.getPk().getCcanal(), device.getPk().getCdispositivo(),
                    aplicationServer);
            Tfitdevice fit = (Tfitdevice) Helper.getBean(Tfitdevice.class, kFit);
            if (fit == null) {
                return commit;
            }
            // No transaction is begun when the availability already matches.
            if (pStatus.equals(fit.getDisponible())) {
                return commit;
            }
            LOGGER.debug("Intentando actualizar dispositivo en DataAccess.updateFITDeviceStatus | " + device.getPk().getCdispositivo() + ": "
                    + pStatus);
            this.begin(callerName);
            fit.setDisponible(pStatus);
            Helper.save(fit);
            commit = true;
        }
        return commit;
    }

    /**
     * Any TorravioException from getSession leads to a new session. The session is opened through
     * openSession, so SESSION_OPENED stays false and closeSession must be used to release it.
     */
    public static void initSession() {
        try {
            Session s = Helper.getSession();
            if ((s == null) || !s.isOpen()) {
                DataAccess.openSession(CallerFinder.getCallerName());
            }
        } catch (TorravioException e) {
            LOGGER.debug("Nuevo hilo de ejecucion, se crea una sesion...");
            DataAccess.openSession(CallerFinder.getCallerName());
        }
    }

    /**
     * Only a TorravioException with code HB002 is taken to mean the thread has no session yet; any
     * other code is rethrown. Opening through open marks the session as owned so close can release
     * it.
     */
    private void initSession(String callerName) {
        try {
            Session s = Helper.getSession();
            if ((s == null) || !s.isOpen()) {
                this.open(callerName);
            }
        } catch (TorravioException e) {
            if (!"HB002".equals(e.getCode())) {
                throw e;
            }
            LOGGER.debug("Nuevo hilo de ejecucion, se crea una sesion...");
            this.open(callerName);
        }
    }

    private void open(String callerName) {
        Helper.setSession(HbSession.getInstance().openSession());
        LOGGER.debug("OPEN SESSION EJECUTADO DESDE " + callerName);
        SESSION_OPENED.set(true);
    }

    public void open() {
        this.open(CallerFinder.getCallerName());
    }

    /**
     * Synchronized on the class, so threads calling the static open or close methods run them one
     * at a time.
     */
    public synchronized static void openSession() {
        DataAccess.openSession(CallerFinder.getCallerName());
    }

    public synchronized static void openSession(String callerName) {
        Helper.setSession(HbSession.getInstance().openSession());
        LOGGER.debug("OPEN SESSION EJECUTADO DESDE " + callerName);
    }

    /**
     * Calling begin again while a transaction is open does nothing, so nested steps share one
     * transaction.
     */
    private void begin(String callerName) {
        if (!HAS_TRANSACTION.get()) {
            Helper.beginTransaction();
            LOGGER.debug("BEGIN TRANSACTION EJECUTADO DESDE " + callerName);
            HAS_TRANSACTION.set(true);
        }
    }

    public void begin() {
        this.begin(CallerFinder.getCallerName());
    }

    /**
     * Without an open transaction this does nothing, so it is harmless after a step that changed
     * no data.
     */
    private void commit(String callerName) {
        if (HAS_TRANSACTION.get()) {
            Helper.commitTransaction();
            LOGGER.debug("COMMIT TRANSACTION EJECUTADO DESDE " + callerName);
            HAS_TRANSACTION.set(false);
        }
    }

    public void commit() {
        this.commit(CallerFinder.getCallerName());
    }

    private void rollback(String callerName) throws Exception {
        if (HAS_TRANSACTION.get()) {
            Helper.rollbackTransaction();
            LOGGER.debug("ROLLBACK EJECUTADO DESDE " + callerName);
            HAS_TRANSACTION.set(false);
        }
    }

    public void rollback() throws Exception {
        this.rollback(CallerFinder.getCallerName());
    }

    public void close() {
        this.close(CallerFinder.getCallerName());
    }

    /**
     * The transaction flag is cleared without a commit or rollback, so any uncommitted work must
     * be finished before calling close.
     */
    private void close(String callerName) {
        if (SESSION_OPENED.get()) {
            Helper.closeSession();
            HAS_TRANSACTION.set(false);
            SESSION_OPENED.set(false);
            LOGGER.debug("CLOSE SESSION EJECUTADO DESDE " + callerName);
        }
    }

    public synchronized static void closeSession() {
        DataAccess.closeSession(CallerFinder.getCallerName());
    }

    /**
     * Unlike close, this always closes the session and also clears Helper's session, so a later
     * initSession finds none and opens a new one.
     */
    public synchronized static void closeSession(String callerName) {
        Helper.closeSession();
        Helper.setSession(null);
        LOGGER.debug("CLOSE SESSION EJECUTADO DESDE " + callerName);
    }

    public static boolean isOpen() {
        return Helper.getSession().isOpen();
    }
}
