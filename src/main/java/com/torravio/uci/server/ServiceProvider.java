/*
 * Runs the UCI server inside a servlet container. init reads the server name, marks the server
 * online and builds and starts one Channel per channel row from DataAccess, dropping channels that
 * end up with no services; destroy shuts every channel down and marks the server offline. GET
 * renders an HTML status table of the channels, while POST reads a serialized map and hands
 * commands to Command, which calls back into the public methods here and whose result map is
 * serialized back. Every operation reads or rewrites the shared channels map, which initAll
 * rebuilds and stopAll empties.
 */
package com.torravio.uci.server;

import com.torravio.common.conectivity.HbSession;
import com.torravio.hb.persistence.gene.Tchannels;
import com.torravio.hb.persistence.uci.Tdevice;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.jms.Sender;
import com.torravio.uci.server.manager.Command;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.services.Channel;
import com.torravio.uci.server.services.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Punto de entrada de UCI para los mensaje
 * 
 */
public class ServiceProvider extends HttpServlet {

	private static final String UNCHECKED = "unchecked";

	/**
	 * Keyed by channel code (the Ccanal of each channel's primary key); it is synchronized, holds
	 * only channels started by initAll or initChannel, and is replaced wholesale on each initAll.
	 */
	public Map<String, Channel> channels=null;

	/**
	 * Shared DataAccess created in init and reused by initAll, initChannel and listDisabledDevices
	 * through getDaExit, and by offLine.
	 */
	private DataAccess daExit=null;

	/*
	 * Canales sin servicios a ser removidos
	 */
	private List<String> empty=null;

	private String server="";

	private UCILogger logger;

	/**
	 * Static copy of the server name set in init so code without a reference to this servlet can
	 * read it.
	 */
	public static String sServer="";

	public static final String DUMMY_CON="com.torravio.uci.server.Dummy";

	private static final long serialVersionUID = 1L;

	/**
	 * Values placed under the "response" key of the map doPost returns to the client.
	 */
	private static final String SUCCESS="0";
	private static final String ERROR="1";
	
	private static final String UNFOUNDCHANNEL="El canal {0} no fue encontrado o no posee servicios";
	private static final String REQUIRED_CHANNEL="El canal es requerido";
	/**
	 * Agregar un servicio
	 */
	public void addService(String pChannel, String pDispositivo) throws Exception {
		// Rejects a null or unknown channel with a UCIException before the lookup, so the next
		// line never dereferences a missing channel.
		requiredChannel(pChannel);
		Channel ch=channels.get(pChannel);
		ch.addService(pDispositivo);
	}

	
	

	/**
	 * Destruir el servlet
	 */
	@Override
	public void destroy() {
		try {
			// Renames the thread so shutdown log lines can be told apart from request threads.
			Thread.currentThread().setName("UCIEnd");
			// Shuts down the channels and sets the server status to "0" before the shared
			// DataAccess is closed; any failure is only logged because destroy cannot throw.
			stopAll();
			daExit.close();
		} catch (Exception e) {
			logger.severe("Al detener el Servidor: " + e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Usado para verificar el estado del servidor
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	  throws IOException, ServletException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		try {
			out.println("<html>");
			out.println("<head>");
			out.println("<title>UCI STATUS</title>");
			out.println("<meta http-equiv='Content-Type' content='text/html; charset=iso-8859-1'>");
			out.println("<style type='text/css'>");
			out.println("<!-- ");
			out.println("body {height: 100%;margin-left: 5px;margin-top: 5px;margin-right: 0px;margin-bottom: 0px;}");
			out.println(".subj {font-family: tahoma;font-size: 12px; color:#FFF; font-weight:bolder; text-align:center; background-color:#6D936D; padding-left:2px; padding-right:4px;}");
			out.println("td{font-family: tahoma;font-size: 12px; color:#000000; font-weight:normal;})");
			out.println(".listValor{text-align:left; padding-left:2px; padding-right:2px;}");
			out.println(".subtit{text-align:center; background-color:#F7F7F7; font-weight:bolder;}");
			out.println("table{border-collapse:collapse;}");
			out.println("--></style>");
			out.println("</head>");
			out.println("<body>");
			out.println("<form action='FIT' method='post'>");
			out.println("<table width=100% height=90%  border=0 cellpadding=0 cellspacing=0><tr><td>");
			out.println("<center>UCI v 2.0</center>");
			out.println("<BR><BR>");
			out.println("<table width=553 height=59 border=1 cellpadding=0 cellspacing=0 align=center>");
			out.println("<tr>");
			out.println("<td width=495 height=19 class=subj>Descripci&oacute;n </td>");
			out.println("<td width=52 class=subj>Estatus</td>");
			out.println("<td width=52 class=subj>Dispositivos</td>");
			out.println("</tr><tr>");
			out.println("<td height=19 colspan=2 class=subtit>Canales</td>");
			out.println("</tr>");

			// Iterates a copy of the channel values so channels added or removed by other requests
			// while the page renders do not change the loop.
			for (Channel channel : new ArrayList<Channel>(this.channels.values())) {
				out.println("<tr><td height=19 class=listValor>"+channel.getName()+"-"+channel.getDescription()+"</td>");
				if (channel.isStarted()) {
					out.println("<td align='center'><img src='green-status.gif' width=20 height=20></td>");
				} else {
					out.println("<td align='center'><img src='red-status.gif' width=20 height=20></td>");
				}
				// The device count is the number of services currently registered in the channel.
				out.println("<td align='center'>"+(channel.getServices().size())+"</td></tr>");
			}

			out.println("</table></td></tr></table>");
			out.println("</form></body></html>");
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			out.close();
		}
	}

	/**
	 * Usado para enviar comandos y/o mensajes al servidor
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	  throws IOException, ServletException {

		Map<String,Object> resp=new HashMap<String,Object>();

		try {
			try {
				InputStream in=request.getInputStream();
				ObjectInputStream oi=new ObjectInputStream(in);
				// Restricts the classes the stream may build to those Command.SERIAL_FILTER
				// accepts before anything is read.
				oi.setObjectInputFilter(Command.SERIAL_FILTER);
				Map<String,Object> m=(Map<String,Object>) oi.readObject();
				String command=(String) m.get("command");
				// Aqui se determina si es un mensaje o comando
				if(command!=null) {
					Command com=new Command(this);
					resp=com.setCommand(m);
				}
				// putIfAbsent keeps a response code Command may already have set and adds "0"
				// otherwise.
				resp.putIfAbsent("response", SUCCESS);
				oi.close();
			} catch(Exception e) {
				UCILogger.getInstance().throwing(e);
				// Any failure discards partial results so the client receives only code "1" and
				// the exception message.
				resp.clear();
				resp.put("response", ERROR);
				resp.put("description", e.getMessage());
			}
			OutputStream out=response.getOutputStream();
			ObjectOutputStream oo=new ObjectOutputStream(out);
			oo.writeObject(resp);
			oo.close();
		} catch(Exception ex) {
			// Failures while writing the reply cannot be reported to the client, so they are only
			// logged.
			logger.throwing(ex);
		} finally {
			new DataAccess().close();
		}
	}

	/**
	 * Wraps each channel row in a Channel bound to this server and provider; channels are not
	 * started here, initServicesByChannel does that.
	 */
	private Map<String,Channel> getChannels(DataAccess da) throws Exception {
		Map<String,Channel> h=Collections.synchronizedMap(new HashMap<String, Channel>());
		List<Tchannels> chan=da.getChannelList();
		for(Tchannels channel:chan) {
			Channel ch=new Channel(channel,this.server);
			ch.setProvider(this);
			h.put(channel.getPk().getCcanal(), ch);
		}
		return h;
	}


	/**
	 * Construir el conector que se usa para enviar los mensajes al dispositivo final
	 */
	@SuppressWarnings(UNCHECKED)
	public Controlador getConector(String pClass, String pName, String pChannel, String pDispositivo) throws Exception {
		// A null class means the service is no longer available: the service is dropped, the
		// channel too once it has no services left, and UCI-0030 is thrown instead of returning a
		// connector.
		if(pClass==null) {
			Channel ch=channels.get(pChannel);
			ch.removeService(pName);
			if(ch.getServicesCount()==0) {
				channels.remove(pChannel);
			}
			throw new UCIException("UCI-0030","El servicio no se encuentra disponible para el servidor o ha sido removido");
		}
		// Loads the connector class through this servlet's class loader and instantiates it
		// reflectively; the class must have a public no-argument constructor and implement
		// Controlador.
		Controlador con=(Controlador) Class.forName(pClass, true, getClass().getClassLoader()).newInstance();
		con.setConnectorName(pName);
		con.setChannel(pChannel);
		con.setDispositivo(pDispositivo);
		// The connector receives its name, channel, device, this server's name and a back
		// reference to this provider before it is returned.
		con.setServer(server);
		con.setProvider(this);
		return con;
	}

	public DataAccess getDaExit() {
		return daExit;
	}

	public String getServer() {
		return server;
	}

	/**
	 * Inicializar el servlet y por ende el servidor UCI
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			this.logger=UCILogger.getInstance();

			// Initializes the Hibernate session helper with the webapp's WEB-INF/lib directory on
			// disk.
			HbSession.getInstance(true,config.getServletContext().getRealPath("")+"/WEB-INF/lib");

			Parameters param=Parameters.getInstance();

			// The server name comes from the uci.server.name parameter and is published to the
			// static sServer and Sender.server so the JMS sender and other classes use the same
			// name.
			this.server=param.getValue("uci.server.name");
			Thread.currentThread().setName("UCIInit "+this.server);
			ServiceProvider.sServer=this.server;
			Sender.server=this.server;
			logger.info("Se inicia el servidor UCI "+this.server);
			daExit=new DataAccess();
			// Marks the server online and starts every channel; any exception becomes a
			// ServletException so the container sees the startup failure.
			initAll();
		} catch(Exception e) {
			logger.severe("Error al iniciar el Servidor: " + e.getMessage());
			logger.throwing(e);
			throw new ServletException(e.getMessage(),e);
		} finally {
			// Closes daExit whether startup succeeded or failed; later callers still receive this
			// same instance through getDaExit.
			if(daExit!=null) {
				daExit.close();
			}
		}
	}

	public void initAll() throws Exception {
		// On a reload, running channels are stopped first (which also sets status "0" and empties
		// the map); a failure there is logged and the reload continues.
		if(channels!=null) {
			try {
				stopAll();
			} catch(Exception e1) {
				logger.throwing(e1);
			}
		}
		DataAccess da=getDaExit();
		onLine(da);
		empty=new ArrayList<String>();
		channels=getChannels(da);
		Iterator<String> it=channels.keySet().iterator();
		while(it.hasNext()) {
			initServicesByChannel(it.next());
		}
		int n=empty.size();
		// Channels that started with zero services are removed only now, after the iteration over
		// the key set has finished.
		for(int i=0;i<n;i++) {
			channels.remove(empty.get(i));
		}
		empty.clear();
		logger.info("Inicializacion Terminada");
	}

	/**
	 * Iniciar un canal en especifico
	 */
	public void initChannel(String pChannel) throws Exception {
		// Refuses a channel already in the map with UCI-0031; unlike initAll, a channel started
		// here stays in the map even if it has no services.
		if(channels.containsKey(pChannel)) {
			throw new UCIException("UCI-0031","El Canal "+pChannel+" ya se encuentra iniciado");
		}
		DataAccess da=getDaExit();
		Tchannels channel=da.getChannel(pChannel);
		Channel ch=new Channel(channel,this.server);
		ch.setProvider(this);
		// The channel is registered before startup, so it is already visible to other requests
		// while it starts.
		channels.put(pChannel, ch);
		ch.startup();
	}

	/**
	 * Inicializar los servicios relacionados con un canal en especifico
	 */
	private void initServicesByChannel(String pChannel) throws Exception {
		logger.info("Se inicia el Canal "+pChannel);
		Channel channel=channels.get(pChannel);
		channel.startup();
		// A channel whose startup registers no services is queued in empty for removal by initAll.
		if(channel.getServicesCount()<1) {
			empty.add(pChannel);
			logger.warning("El Canal "+pChannel+" no posee dispositivos");
		} else {
			logger.info("El Canal "+pChannel+" esta operativo");
		}
	}

	/**
	 * Regresa la lista de canales
	 */
	public List<Map<String,String>> listChannels() throws Exception {
		List<Map<String,String>> l=new ArrayList<Map<String,String>>();

		Iterator<String> it=channels.keySet().iterator();
		List<String> sorted=new ArrayList<String>();
		while(it.hasNext()) {
			sorted.add(it.next());
		}
		// Channel codes are sorted alphabetically; STATUS holds "true" or "false" from isStarted.
		Collections.sort(sorted);
		for (int i=0;i<sorted.size();i++) {
			String key=sorted.get(i);
			Channel channel=channels.get(key);
			Map<String,String> m=new HashMap<String,String>();
			m.put("NAME",key);
			m.put("DESCRIPTION",channel.getDescription());
			m.put("STATUS",channel.isStarted()+"");
			l.add(m);
		}
		return l;
	}

	/**
	 * Regresa la lista de controladores
	 */
	@SuppressWarnings(UNCHECKED)
	@Deprecated
	public List listControllers(String pChannel) throws Exception {
		List<Map<String,Object>> controllerList=new ArrayList<Map<String,Object>>();
		List dataTable=new ArrayList();
		int n=dataTable.size();
		for (int i=0;i<n;i++) {
			String clase=(String) ((List)dataTable.get(i)).get(1);
			Map<String,Object> m=new HashMap<String,Object>();
			m.put("code",((List)dataTable.get(i)).get(0));
			m.put("description",((Controlador)Class.forName(clase,true,this.getClass().getClassLoader()).newInstance()).getDescription());
			controllerList.add(m);
		}
		return controllerList;
	}

	/**
	 * Lista de canales deshabilitados
	 */
	@SuppressWarnings(UNCHECKED)
	@Deprecated
	public List listDisabledChannels() throws Exception {
		List dataTable=new ArrayList();
		Iterator<String> it=channels.keySet().iterator();

		List<String> sorted=new ArrayList<String>();
		while(it.hasNext()) {
			sorted.add(it.next());
		}
		Collections.sort(sorted);

		String code;
		for (int i=0;i<sorted.size();i++) {
			String key=sorted.get(i);
			for(int j=0;j<dataTable.size();j++) {
				code=(String) ((List)dataTable.get(j)).get(0);
				if(code.compareTo(key)==0) {
					dataTable.remove(j);
				}
			}
		}
		return dataTable;
	}

	/**
	  * Lista de servicios deshabilitados
	  * @param channel codigo del canal
	  */
	 @SuppressWarnings(UNCHECKED)
	public List listDisabledDevices(String channel) throws Exception {
			DataAccess da=getDaExit();
			Channel ch=channels.get(channel);
			// Active services of the channel; their device codes are subtracted from the full
			// device list of the channel for this server.
			List ondevices=ch.getServices();

			// Se quitan de la lista del servidor los dispositivos activos en el canal
			List offdevices=new ArrayList();
			for(Object[] row:da.getServiceList(channel,this.server)) {
				Map<String,String> mdev=new HashMap<String,String>();
				mdev.put("NAME",((Tdevice)row[0]).getPk().getCdispositivo());
				offdevices.add(mdev);
			}

			// Each active device removes at most one matching entry (the break), e.g. server
			// devices A, B, C with B active yields A and C.
			for (int i=0;i<ondevices.size();i++) {
				String ondevice=((Service)ondevices.get(i)).getDispositivo();
				for(int j=0;j<offdevices.size();j++) {
					Map mdev=(Map) offdevices.get(j);
					String offdevice=(String)mdev.get("NAME");
					if(ondevice.compareTo(offdevice)==0) {
						offdevices.remove(j);
						break;
					}
				}
			}
			return offdevices;
	}

	/**
	 * Obtiene la lista de servicios de un canal
	 */
	public List<Map<String,Object>> listServicesByChannel(String pChannel, Map mParam) throws Exception {
		List<Map<String,Object>> l=new ArrayList<Map<String,Object>>();

		// mParam must contain non-null device, connector and status values, since serviceFilter
		// calls compareTo on each.
		String device=(String)mParam.get("device");
		String connector=(String)mParam.get("connector");
		String estatus=(String)mParam.get("status");

		Channel channel=channels.get(pChannel);
		List<Service> services=channel.getServices();

		Iterator<Service> it=services.iterator();

		List<Service> sorted=new ArrayList<Service>();
		while(it.hasNext()) {
			sorted.add(it.next());
		}

		// Sorting relies on Service's natural ordering, so Service must implement Comparable.
		Collections.sort(sorted);

		for (int i=0;i<sorted.size();i++) {
			Service ser=sorted.get(i);
			Controlador con=ser.getConnector();
			Map<String,Object> m=new HashMap<String,Object>();
			m.put("chanel",con.getChannel());
			m.put("NAME",con.getConnectorName());
			m.put("DESCRIPTION",con.getDescription());
			m.put("STATUS",con.isStarted()+"");
			m.put("CONNECT",con.isConnected()+"");
			// serviceFilter returns true for services to exclude, so only services that pass every
			// active filter are added.
			if(!serviceFilter(device,connector,estatus,con)) {
				l.add(m);
			}
		}
		return l;
	}

	/**
	 * Fuera de linea el servidor
	 */
	private void offLine() throws Exception {
		daExit.setServerStatus("0",server);
	}

	/**
	 * En linea el servidor
	 */
	private void onLine(DataAccess pDa) throws Exception {
		// Status "1" marks this server online; offLine writes "0".
		pDa.setServerStatus("1",server);
	}

	/**
	 * Valida un canal
	 */
	public void requiredChannel(String pChannel) throws Exception {
		if(pChannel==null) {
			throw new UCIException("UCI-0032",REQUIRED_CHANNEL);
		}
		Object chan=channels.get(pChannel);
		if(chan==null) {
			throw new UCIException("UCI-0033",MessageFormat.format(UNFOUNDCHANNEL ,pChannel));
		}
	}

	/**
	 * Enviar un mensaje utilizando por el cliente Java
	 */
	public void sendMessage(Serializable pMessage, String pChannel, String pDispositivo, Properties pProperties) throws Exception {
		try {
			logger.info("Mensaje para el canal "+pChannel+" Dispositivo "+pDispositivo);
			requiredChannel(pChannel);
			Channel channel=channels.get(pChannel);
			// The service lookup uses the device code as the key within the channel.
			Service ser=channel.getService(pDispositivo);
			Controlador con=ser.getConnector();
			con.sendMessage(pMessage,pProperties);
		} catch(Exception e) {
			// The failure is logged and rethrown unchanged so the caller, usually Command, can
			// report it.
			logger.info("Error al enviar el Mensaje "+e.getMessage());
			throw e;
		}
	}
	
	
	/**
	 * Obtiene el estado de un servicio en especifico
	 */
	public Map<String,Object> service(String pChannel, String pKey) throws Exception {
		// Builds a snapshot of one connector's counters, last messages and dates, plus the
		// service's parameters, grouping and init data.
		Channel channel=channels.get(pChannel);
		Service ser=channel.getService(pKey);
		Controlador con=ser.getConnector();
		Map<String,Object> m=new HashMap<String,Object>();
		m.put("NAME",con.getConnectorName());
		m.put("DESCRIPTION",con.getDescription());
		m.put("STATUS",con.isStarted()+"");
		m.put("CONNECT",con.isConnected()+"");
		m.put("INIT DATE",con.getInitDateString());
		m.put("ERROR COUNT",con.getErrorCount()+"");
		m.put("LAST INPUT",con.getLastInputMessage());
		m.put("LAST INPUT DATE",con.getLastInputDateString());
		m.put("INPUT COUNT",con.getInputCount()+"");
		m.put("LAST OUTPUT",con.getLastOutputMessage());
		m.put("LAST OUTPUT DATE",con.getLastOutputDateString());
		m.put("OUTPUT COUNT",con.getOutputCount()+"");
		m.put("PARAMETERS",ser.getParameters());
		m.put("GROUPING",ser.getGrouping());
		m.put("INIT",ser.getInit());
		m.put("service.extra",con.getExtraData());
		return m;
	}

	/**
	 * Filtrar
	 */
	private boolean serviceFilter(String device, String connector, String estatus, Controlador con) throws Exception {
		// "%" disables the device filter; otherwise the connector name must contain the text, e.g.
		// "AB" keeps "XABY".
		if(device.compareTo("%")!=0 ) {
			if(con.getConnectorName().indexOf(device)<0) {
				return true;
			}
		}
		// "0" disables the connector filter; otherwise the value must equal the connector
		// description exactly.
		if(connector.compareTo("0")!=0) {
			if(connector.compareTo(con.getDescription())!=0) {
				return true;
			}
		}
		// "0" disables the status filter; otherwise the value must equal "true" or "false" as
		// produced by isStarted.
		if(estatus.compareTo("0")!=0) {
			if(estatus.compareTo(con.isStarted()+"")!=0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Detene todos los canales, servicios, etc
	 */
	public void stopAll() throws Exception {
		Iterator<String> it=channels.keySet().iterator();

		while(it.hasNext()) {
			String sChannel=it.next();
			// Each channel's shutdown failure is logged separately so the remaining channels are
			// still shut down.
			try {
				Channel ch=channels.get(sChannel);
				ch.shutdown();
			} catch(Exception e) {
				logger.info("Problemas en la detencion de los servicios del canal "+sChannel+": " + e.getMessage());
				logger.throwing(e);
			}
		}
		// Status "0" is written only after every channel has been shut down, and the map is
		// cleared afterwards so the next initAll starts from an empty set.
		offLine();
		channels.clear();
		logger.info("Finalizacion Terminada");
	}
}
