/*
 * Reads messages from a JMS input queue on its own thread and hands each ObjectMessage to a new
 * MessageProcessor thread, with an optional cap on how many run at once. setParameters parses a
 * "max#queue" string, registers the queue name under the grouping and starts the thread. run
 * connects through QueueManager with retries, then keeps receiving until an error or disconnect
 * clears service. threadsCount is shared with the processors: createProcesor increments it and
 * waits at the cap, and endProcess decrements it and wakes waiters, both synchronized on this
 * instance. formatParameters and parseParametes convert between the "#"-separated string and a map
 * of ParameterDetail entries.
 */
package com.torravio.uci.server.consumer;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.jms.QueueByGrouping;
import com.torravio.uci.server.jms.QueueManager;
import com.torravio.uci.server.jms.Sender;
import com.torravio.uci.server.mail.ErrorEvent;
import com.torravio.uci.server.manager.DeviceEventTypes;
import com.torravio.uci.server.manager.ParameterDetail;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class UCIConsumer extends Controlador
{
    /**
     * True while the receive loop should keep running; set by setParameters and startup, and
     * cleared by disconnect or by a receive error.
     */
    boolean service=false;
    /**
     * Set by disconnect so that a later receive error is not reported as a failure.
     */
    boolean shutdown=false;
    private QueueManager manager;
    private SimpleDateFormat sdf;
  private String queueName="uciIn";
  /**
   * Number of running processors, guarded by this object's monitor.
   */
  private int threadsCount=0;
  /**
   * Cap on concurrent processors. Zero, or the -1 set for an unparsable value, means no limit,
   * because createProcesor waits only when the cap is positive.
   */
  private int threadsMax=0;
  private UCILogger  logger;
  public static final String THREADS_COUNT="THREADS-COUNT";
  public static final String CRITERIA ="CRITERIA";

  /**
   * Constructor de la clase
   * @throws Exception
   */
  public UCIConsumer() throws Exception
  {
    sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    logger= UCILogger.getInstance();
  }

  /**
   * With "5#inQ", threadsMax is 5 and queueName is "inQ". With "abc", threadsMax becomes -1 and,
   * since there is no second token, queueName becomes "uciIn". service is set before start so that
   * the receive loop runs once the queue is connected.
   */
  public void setParameters(String pParameters) throws Exception
  {
    this.addMessage("Conectado a la Cola de Entrada",DeviceEventTypes.INIT);
    service=true;
    StringTokenizer st = new StringTokenizer(pParameters,"#");
    List<String> l = new ArrayList<String>();
    while(st.hasMoreElements()) l.add((String)st.nextElement());

    try
    {
        threadsMax=Integer.parseInt(l.get(0));
    }
    catch(Exception e)
    {
        threadsMax=-1;
    }
    try
    {
        queueName=l.get(1);
    }
    catch(Exception e)
    {
        queueName="uciIn";
    }

    // Registers the input queue under grouping+"IN", or under "_NULL_IN" when grouping is null.
    if (grouping!=null)
       QueueByGrouping.getInstance().getQueueNames().put(grouping+"IN",queueName);
    else
       QueueByGrouping.getInstance().getQueueNames().put("_NULL_IN",queueName);

    this.start();

  }

  /**
   * Devuelve si el consumidor está conectado.
   * @return boolean
   * @throws Exception
   */
  public boolean isConnected() throws Exception
  {
    return service;

  }

  /**
   * Devuelve la descripción del controlador.
   * @return String
   * @throws Exception
   */
  public String getDescription() throws Exception
  {
    return "Despachador de mensajes";
  }

  /**
   * Devuelve si el proceso ha iniciado.
   * @return boolean
   * @throws Exception
   */
  public boolean isStarted() throws Exception
  {
    return service;
  }

  public String getStatus() throws Exception
  {
      return service?"UP":"DOWN";
  }

  /**
   * Desconecta el proceso.
   * @throws Exception
   */
  public void disconnect() throws Exception
  {
    // Set before the manager is closed, so that a receive error raised after this point ends run
    // without error events.
    shutdown=true;
    if (manager!=null)
        {
            manager.close();
            this.addMessage("Conexion cerrada con la cola "+manager.getSQueueName(),DeviceEventTypes.DISCONNECT);
        }
    service=false;
    Sender snd=Sender.getInstance(false);
    if(snd != null)
    {
      snd.close();
    }
    this.addMessage("Desconectado de la Cola de Entrada",DeviceEventTypes.FINISH);
    new ErrorEvent(name+" Desconectado: "+getServer());
  }

  /**
   * Libera un hilo de procesamiento y notifica a los que esperan.
   */

  public synchronized void endProcess()
  {
      // Clamped at zero so that an extra call cannot make the count negative. notifyAll wakes a
      // createProcesor call that is waiting at the cap.
      threadsCount--;
      if(threadsCount <0)
          threadsCount=0;
      notifyAll();
  }

  public Serializable receiveMessage() throws Exception
  {
    throw new UCIException("UCI-0001","El controlador UCIQueueAlone no permite la recepci\u00f3n de Mensajes");
  }


  public void run()
  {
    // On a UCIException the consumer shuts down without retrying. Other exceptions are retried
    // after one-second sleeps: retry++<=2 holds for retry 0, 1 and 2, so there are at most four
    // attempts. After a failed attempt with no retry left, service is false and the receive loop
    // is skipped.
    int retry=0;

    while(true)
    {
        try
        {
         manager=new QueueManager(queueName,"",false);
         this.addMessage("Conexion establecida con la cola "+manager.getSQueueName(),DeviceEventTypes.CONNECT);
        }
      catch (UCIException e1)
      {
        try
        {
            this.shutdown();
        }
        catch (Exception e)
        {
            logger.warning(e.getMessage());
        }
        service = false;
      }
      catch (Exception e1)
      {
          logger.throwing(e1);

        if (retry++<=2)
        {
            try
            {
               Thread.sleep(1000);
            }
            catch(Exception e2)
            {
               logger.warning(e2.getMessage());
            }

            continue;
        }
        service = false;
      }

      break;
    }


    // Only ObjectMessage instances get a processor; other messages are logged and dropped.
    // createProcesor blocks at the cap, so no further message is received while all slots are
    // busy.
    while (service)
    {
      try
      {
        String server = this.getServer();
        Message msg = manager.receive("");
        String channel=msg.getStringProperty("CHANNEL");
        String device=msg.getStringProperty("DISPOSITIVO");
        try
        {
        	this.addMessage("Se recibe mensaje en UCIQueue " +server+" "+sdf.format(new Date())+ " del Canal "+channel+" Dispositivo "+device,DeviceEventTypes.CONNECT);
        }
        catch(Exception e)
        {
        	logger.throwing(e);
        }

        this.setLastInputMessage("");

        if (msg instanceof ObjectMessage)
        {
            createProcesor((ObjectMessage)msg);
        }

      }
      catch (Exception e)
      {
        // Any exception during receive or dispatch ends the loop for good. Unless disconnect has
        // set shutdown, the error is logged, recorded as ERROR and FINISH events, and reported
        // through ErrorEvent.
        service=false;
        try
        {
            if (!shutdown)
            {
                UCILogger.getInstance().throwing(e);
                this.addMessage(""+e.getMessage(),DeviceEventTypes.ERROR);
                this.addMessage("Desconectado de la Cola de Entrada",DeviceEventTypes.FINISH);
                new ErrorEvent(name+" Desconectado: "+getServer()+" "+e.getMessage());
            }
        }
        catch(Exception e1)
        {
            logger.throwing(e1);
        }
        return;
      }
    }
  }

  public void sendMessage(Serializable pMessage,
                          Properties pProperties) throws Exception
  {
    throw new UCIException("UCI-0002","El controlador UCIQueueAlone no permite el env\u00edo de Mensajes");
  }

  /**
   * Desconecta el proceso.
   * @throws Exception
   */
  public void shutdown() throws Exception
  {
    disconnect();
  }


  /**
   * Inicia el Proceso.
   * @throws Exception
   */
  public void startup() throws Exception
  {
      service=true;
  }

  /**
   * Arma la cadena de parámetros a partir del mapa.
   * @param pParameters
   * @return
   */
  public String formatParameters(Map pParameters) throws Exception
  {

      // THREADS-COUNT "4" with CRITERIA "q1" gives "4#q1"; a missing or empty criteria gives "4".
      // A missing or non-numeric count throws ERROR_PARSE_CODE.
      String data="";

      try
      {
          data+=Integer.parseInt((String)pParameters.get(UCIConsumer.THREADS_COUNT));
      }
    catch(Exception e)
    {
       throw new UCIException(ERROR_PARSE_CODE,"NUMERO MAXIMO DE THREADS: SE ESPERABA UN NUMERO");
    }

    String criteria = (String)pParameters.get(UCIConsumer.CRITERIA);
    if( criteria != null && criteria.compareTo("")!=0)
      data+="#"+criteria;

    return data;
  }
  /**
   * Parsea los parámetros
   * @param pParameters
   * @return
   * @throws Exception
   */
  public Map parseParametes(String pParameters) throws Exception
  {
    // Null or empty input returns the defaults unchanged. Otherwise only one or two tokens are
    // accepted. "3#inQ" sets THREADS-COUNT to "3" and CRITERIA to "inQ", and also stores "inQ" in
    // the queueName field. "3" leaves CRITERIA unset and sets queueName to "".
    Map m=this.initParameters();

    if(pParameters==null || pParameters.compareTo("")==0)
        return m;

    StringTokenizer st = new StringTokenizer(pParameters,"#");
    List<String> l = new ArrayList<String>();
    while(st.hasMoreElements()) l.add((String)st.nextElement());

    if(l.size()!=2 && l.size()!=1)
       throw new UCIException(ERROR_PARSE_CODE,"ERROR DE CONFIGURACION");

    ParameterDetail d= (ParameterDetail)m.get(UCIConsumer.THREADS_COUNT);
    try
    {
      d.setValue(""+new Integer(l.get(0)));
    }
    catch(Exception e)
    {
       throw new UCIException(ERROR_PARSE_CODE,"NUMERO MAXIMO DE THREADS: SE ESPERABA UN NUMERO");
    }

    d= (ParameterDetail)m.get(UCIConsumer.CRITERIA);
    try
    {
        queueName=l.get(1);
    }
    catch(Exception e)
    {
        queueName="";
    }

    if(queueName!=null && queueName.compareTo("")!=0)
    d.setValue(queueName);

   return m;
  }

  /**
   * Dispara el hilo
   * @param pMsg
   */
  private synchronized void createProcesor(ObjectMessage pMsg) throws Exception
  {
      // wait releases this monitor so that endProcess can run, and the while loop rechecks the
      // count after each wakeup. Because endProcess needs the same monitor, a processor that
      // finishes quickly cannot decrement the count before this method increments it.
      if (  threadsMax > 0)
      {
          while(threadsCount >= threadsMax)
          {
              logger.warning("Máximo número de mensajes en vuelo: "+name+" "+threadsCount);
              wait();
          }
      }
      MessageProcessor mp= new MessageProcessor(pMsg,this);
      mp.start();
      threadsCount++;
      notifyAll();
  }

  /**
   * Coloca los parametros defaults
   * @return
   * @throws Exception
   */
  private Map<String,Object> initParameters() throws Exception
  {
    // Holds two default entries keyed by their names: THREADS-COUNT typed Integer and CRITERIA
    // typed String.
    Map<String,Object> m = new HashMap<String,Object>();

    ParameterDetail d = new ParameterDetail(UCIConsumer.THREADS_COUNT,"Máximo Número de theads concurrentes",Integer.class,true) ;
    m.put(d.getName(),d);
    d = new ParameterDetail(UCIConsumer.CRITERIA,"Criterio de selección de mensajes",String.class,false) ;
    m.put(d.getName(),d);


    return m;
  }
}
