/*
 * Abstract base for a connector thread bound to a channel and device. Subclasses supply the
 * connection lifecycle, parameter parsing and message input and output, while this class keeps
 * shared bookkeeping. That bookkeeping covers counts of input, output and error events, the init
 * time, the last input and output messages (cut to 150 characters) and their timestamps. The
 * timestamps can also be read as formatted strings. addMessage records a device event by updating
 * the counters, logging it and storing it through DataAccess together with the caller's name;
 * parseString and validateStringParameter help subclasses split '#'-separated parameter text and
 * turn bad values into UCIException.
 */
package com.torravio.uci.server;

import com.torravio.common.logger.CallerFinder;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.manager.DeviceEventTypes;
import com.torravio.uci.server.manager.ParameterDetail;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class Controlador extends Thread {
	/**
	 * Error code that validateStringParameter attaches when a parameter value is rejected.
	 */
	protected static final String ERROR_PARSE_CODE = "PARAM-0014";

	protected static final String ERROR_FORMAT_CODE = "PARAM-0012";

	protected static final String UNCHECKED = "unchecked";

	protected Properties parameters = null;

	protected String name = null;

	protected String grouping;
	
	private Date initdate;

	private Date lastInputMessageDate;

	private Date lastOutputMessageDate;

	private ServiceProvider provider = null;

	/**
	 * Created lazily by format on first use and reused afterwards.
	 */
	private SimpleDateFormat sdf;

	private String channel = null;

	private String dispositivo = null;
	
	private String lastInputMessage = "";
	
	private String lastOutputMessage = "";
	
	private String server;
	
	private String type;
	
	private int errorCount = 0;
	
	private int inputCount = 0;
	
	private int outputCount = 0;
	
	private String extraData = "";

	/**
	 * ERROR events raise errorCount and log at severe level; INIT events stamp the init date,
	 * which also renames the thread; every event is then stored through DataAccess. Failures
	 * inside the try are logged and not rethrown, so callers see only a failure from getting the
	 * logger.
	 */
	public final void addMessage(String pMessage, DeviceEventTypes pType) throws Exception {
		UCILogger logger = UCILogger.getInstance();
		try {
			if (pType==DeviceEventTypes.ERROR) {
				errorCount++;
			}
			if (pType==DeviceEventTypes.INIT) {
				setInitdate(new Date());
			}
			if (pType!=DeviceEventTypes.ERROR) {
				logger.debug(channel + ' ' + dispositivo + ' ' + pType + ' ' + pMessage);
			} else {
				logger.severe(channel + ' ' + dispositivo + ' ' + pType + ' ' + pMessage);
			}

			logger.debug("Controlador.addMessage llamado desde " +CallerFinder.getCallerName());
			new DataAccess().addMessage(channel, dispositivo, pType, 0, pMessage, CallerFinder.getCallerName());
		} catch (Exception e) {
			logger.throwing(e);
		}

	}

	public abstract void disconnect() throws Exception;

	/**
	 * Produces day-month-year with milliseconds; the month abbreviation follows the JVM default
	 * locale.
	 */
	private String format(Date pDate) throws Exception {
		if (this.sdf == null) {
			this.sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
		}
		return this.sdf.format(pDate);
	}

	public abstract String formatParameters(Map<String, String> pParameters) throws Exception;

	public final String getChannel() {
		return this.channel;
	}

	public final String getConnectorName() {
		return this.name;
	}

	public abstract String getDescription() throws Exception;

	public final String getDispositivo() {
		return this.dispositivo;
	}

	public int getErrorCount() {
		return errorCount;
	}
	
	public String getExtraData() {
		return extraData;
	}

	public String getGrouping() {
		return this.grouping;
	}
	
	public Date getInitdate() {
		return this.initdate;
	}

	public String getInitDateString() throws Exception {
		// Returns "" rather than null when no init date was recorded, as the last-input and
		// last-output string getters also do.
		return this.initdate == null ? "" : this.format(this.initdate);
	}

	public int getInputCount() {
		return this.inputCount;
	}

	public String getLastInputDateString() throws Exception {
		return this.lastInputMessageDate == null ? "" : this.format(this.lastInputMessageDate);
	}

	public String getLastInputMessage() {
		return this.lastInputMessage;
	}

	public Date getLastInputMessageDate() {
		return this.lastInputMessageDate;
	}

	public String getLastOutputDateString() throws Exception {
		return this.lastOutputMessageDate == null ? "" : this.format(this.lastOutputMessageDate);
	}

	public String getLastOutputMessage() {
		return this.lastOutputMessage;
	}

	public Date getLastOutputMessageDate() {
		return this.lastOutputMessageDate;
	}

	public int getOutputCount() {
		return this.outputCount;
	}
	public final Properties getParameters() throws Exception {
		return this.parameters;
	}

	public ServiceProvider getProvider() {
		return this.provider;
	}

	public String getServer() {
		return this.server;
	}

	public abstract String getStatus() throws Exception;

	public String getType() {
		return this.type;
	}

	public abstract boolean isConnected() throws Exception;

	public abstract boolean isStarted() throws Exception;

	public abstract Map parseParametes(String pParameters) throws Exception;

	/**
	 * StringTokenizer drops empty tokens, so "a##b#" gives [a, b]; an empty string gives an empty
	 * list, and a null string throws NullPointerException.
	 */
	protected List<String> parseString(String pParameters) throws Exception {
		StringTokenizer st = new StringTokenizer(pParameters, "#");
		List<String> l = new ArrayList<String>();
		while (st.hasMoreElements()) {
			l.add((String) st.nextElement());
		}
		return l;
	}

	public abstract Serializable receiveMessage() throws Exception;

	public abstract void sendMessage(Serializable pMessage, Properties pProperties) throws Exception;

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final void setConnectorName(String pName) throws Exception {
		this.name = pName;
	}

	public final void setDispositivo(String dispositivo) {
		this.dispositivo = dispositivo;
	}
    
    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
    
    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }
    
    /**
     * Also renames the thread to channel/device, such as "ch1/dev2". addMessage reaches this for
     * INIT events, so channel and device should be set first or the name reads "null/null".
     */
    public void setInitdate(Date initdate) {
    	this.setName(this.channel+'/'+this.dispositivo);
		this.initdate = initdate;
	}

	/**
	 * Private, so the count changes only through setLastInputMessage.
	 */
	private void setInputCount(int inputCount) {
		this.inputCount = inputCount;
	}

	/**
	 * Stamps the current time, keeps at most the first 150 characters (a 200-character message
	 * keeps indexes 0 to 149) and adds one to inputCount. A null message is stored as null but
	 * still counted.
	 */
	public void setLastInputMessage(String lastInputMessage) {
		this.setLastInputMessageDate(new Date());
		this.lastInputMessage = lastInputMessage;
		if (this.lastInputMessage!=null && this.lastInputMessage.length()>150) {
			this.lastInputMessage = this.lastInputMessage.substring(0, 150);
		}
		this.setInputCount(this.getInputCount() + 1);
	}

	private void setLastInputMessageDate(Date lastInputMessageDate) {
		this.lastInputMessageDate = lastInputMessageDate;
	}

	/**
	 * Same steps as setLastInputMessage but on the output side: timestamp, 150-character cut and
	 * one more outputCount.
	 */
	public void setLastOutputMessage(String lastOutputMessage) {
		this.setLastOutputMessageDate(new Date());
		this.lastOutputMessage = lastOutputMessage;
		if (this.lastOutputMessage!=null && this.lastOutputMessage.length()>150) {
			this.lastOutputMessage = this.lastOutputMessage.substring(0, 150);
		}
		this.setOutputCount(this.getOutputCount() + 1);
	}

	private void setLastOutputMessageDate(Date lastOutputMessageDate) {
		this.lastOutputMessageDate = lastOutputMessageDate;
	}

	private void setOutputCount(int outputCount) {
		this.outputCount = outputCount;
	}
    
    public abstract void setParameters(String pParameters) throws Exception;
    
    public void setProvider(ServiceProvider provider) {
        this.provider = provider;
    }
    
    public void setServer(String server) {
        this.server = server;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public abstract void shutdown() throws Exception;
    
    public abstract void startup() throws Exception;
    
    /**
     * Validation is left to ParameterDetail.setValue; any exception it throws is wrapped in a
     * UCIException with ERROR_PARSE_CODE, the caller's message and the original as cause.
     */
    protected void validateStringParameter(ParameterDetail d, String pMessage, String pValue) throws Exception {
        try {
            d.setValue(pValue);
        } catch (Exception e) {
            throw new UCIException(ERROR_PARSE_CODE, pMessage, e);
        }
    }

}
