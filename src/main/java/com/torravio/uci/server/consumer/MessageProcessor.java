/*
 * Runs one received JMS ObjectMessage on its own thread. run loads a channel-specific
 * ProcessMessage handler by class name and asks it for an identifier. If a pending record exists
 * for that identifier, the message is forwarded through sendLocalResponse; otherwise the handler
 * processes it and manageResponse sends its response through Responses. All database work shares
 * one DataAccess that run opens, commits on success, rolls back on any exception and closes in
 * finally, where the owning UCIConsumer is also told that the thread has ended. run sets chlog
 * before calling the helpers that use it.
 */
package com.torravio.uci.server.consumer;

import com.torravio.hb.persistence.uci.Tanswerpendantmessageid;
import com.torravio.uci.client.ChannelLogger;
import com.torravio.uci.client.ProcessMessage;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.jms.Responses;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.sender.Messages;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.jms.MessageNotReadableException;
import javax.jms.ObjectMessage;

public class MessageProcessor extends Thread
{

    private ObjectMessage message=null;
    private UCIConsumer consumer=null;
    private UCILogger logger;
    private SimpleDateFormat sdf;
    private ChannelLogger chlog;




  /**
   * Crea el procesador para un mensaje recibido.
   *
   * @param pMessage
   * @param pConsumer
   * @throws Exception
   */
  public MessageProcessor(ObjectMessage pMessage,UCIConsumer pConsumer) throws Exception
  {
    this.message=pMessage;
    this.consumer =pConsumer;
    logger= UCILogger.getInstance();
    sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  }

  /**
   * Builds the class name by appending the channel to a fixed package prefix: channel "X" loads
   * com.torravio.uci.core.UCIX through the thread's context class loader and creates it with its
   * no-argument constructor. A loaded class that is not a ProcessMessage is reported as UCI-0002.
   */
  private ProcessMessage getProcessMessage(String pChannel) throws Exception
  {
    try
    {
      return (ProcessMessage) Class.forName("com.torravio.uci.core.UCI" + pChannel, true, getContextClassLoader()).newInstance();
    }
    catch (ClassCastException e)
    {
      throw new UCIException("UCI-0002", "La clase com.torravio.uci.core.UCI" + pChannel + " No implementa la interface ProcessMessage", e);
    }
  }

  /**
   * The response filled by the handler must carry CHANNEL, DISPOSITIVO and SERVER; otherwise
   * UCI-0003 is thrown, and run catches it and rolls back.
   */
  private void manageResponse(ObjectMessage response,Object data,ProcessMessage pm,String pId,Responses resp,DataAccess da)  throws Exception
  {
      if(response.propertyExists("CHANNEL")&& response.propertyExists("DISPOSITIVO") &&response.propertyExists("SERVER"))
      {
           
          String sChannel=response.getStringProperty("CHANNEL");
          String sDispositivo=response.getStringProperty("DISPOSITIVO");

          // Failures while reading, auditing ("RS") or channel-logging are only logged as
          // warnings, so the response is still routed and sent.
          try
          {
            data = response.getObject();
            response.setStringProperty("GROUPING",message.getStringProperty("GROUPING"));

            da.auditMessage(sChannel,sDispositivo,pId,pm,"RS");
            // Registra la respuesta en el log del canal.
            chlog.addMessage((Serializable)data,false);

          }
          catch(MessageNotReadableException e)
          {
              logger.warning(e+" "+e.getMessage());
          }
          catch(Exception e)
          {
              logger.warning(e+" "+e.getMessage());
          }

          // When the request has no RESPONSEQUEUE, the SERVER property is overwritten with the
          // application server stored for this channel and device.
          if(!message.propertyExists("RESPONSEQUEUE"))
          {
              String server=da.getDeviceData(sChannel,sDispositivo).getCservidoraplicacion();
              response.setStringProperty("SERVER",server);
          }
          // Copies the request's "id" property onto the response when it is present, so the reply
          // can be matched to the request.
          String mid = message.getStringProperty("id");
	  if (mid!=null)
	      response.setStringProperty("id",mid);
	  resp.send(response,message.getStringProperty("GROUPING"),message.getStringProperty("RESPONSEQUEUE"));

          logger.debug("Se env\u00eda la respuesta para el MSGID: "+pId);

      }
      else
      {
          throw new UCIException("UCI-0003","El mensaje de Respuesta no posee destinatario");
      }
  }
  /**
   * Audits the request as "RQ" before calling the handler. The handler receives an empty response,
   * created for the request's GROUPING and RESPONSEQUEUE, and a TIME property formatted with sdf.
   * A true result sends the response; false only logs the handler's error message.
   */
  private void processMessage(ProcessMessage pm,String pId,DataAccess da) throws Exception
  {
      String channel = message.getStringProperty("CHANNEL");
      String dispositivo = message.getStringProperty("DISPOSITIVO");

      Properties prop=new Properties();
      prop.setProperty("TIME",sdf.format(new Date()));

      Responses resp = Responses.getInstance(true);
      ObjectMessage response =resp.createObjectMessage(message.getStringProperty("GROUPING"),message.getStringProperty("RESPONSEQUEUE"));

      Object data = message.getObject();
      da.auditMessage(channel,dispositivo,pId,pm,"RQ");

      if (pm.process(response, prop))
      {
         manageResponse(response,data,pm,pId,resp,da);

      }
      else
      {
          logger.warning("El procesamiento interno arroja: "+pm.getErrorMessage()+" para ID: "+pId);
      }
  }

  public void run()
  {
    ProcessMessage pm = null;
    DataAccess da=new DataAccess();


    String identifier="";
    String messageId="";
    String channel="",dispositivo="";
    String server="";

    try
    {
        setName("MessageProcessor");
        // Mensaje de prueba del consumidor: no se procesa
        if (message.propertyExists("TEST"))
            {
                // A TEST message returns before da.open, but the finally block still runs, so the
                // consumer's processor count is released.
                logger.debug("MAKE CONSUMER OK");
                return;
            }

       channel = message.getStringProperty("CHANNEL");
       dispositivo = message.getStringProperty("DISPOSITIVO");
       server=message.getStringProperty("SERVER");
       logger.debug("Se inicia el proceso del mensaje recibido de "+server+":"+channel+":"+dispositivo);
       chlog = ChannelLogger.getInstance(channel);
       pm = getProcessMessage(channel);
       pm.setObjectMessage(message);
       // The handler reads the message before getIdentifier is called. A null identifier skips the
       // pending-record lookup, and the message is processed directly.
       identifier=pm.getIdentifier();

       this.setName("MessageProcessor"+channel+"."+dispositivo+"."+identifier);
       messageId=identifier;

       da.open();
        if(identifier==null)
        {
           chlog.addMessage(message.getObject(),true);
           processMessage(pm,identifier,da);
        }
        else
        {

            // The lookup key joins channel, device and identifier: channel "A", device "D1" and id
            // "42" give "A.D1.42". processMessage still receives the bare identifier held in
            // messageId.
            identifier=channel+"."+dispositivo+"."+identifier;
            logger.debug("Identificador asociado al Mensaje " + identifier);
            // A stored pending record means this message answers an earlier request. It is
            // channel-logged with false instead of true and forwarded, and the record is removed
            // in the same transaction.
            Tanswerpendantmessageid msgID=da.existsIdentifier(identifier);
            if (msgID!=null)
            {
                logger.debug("Existe el Identificador "+identifier);
                chlog.addMessage(message.getObject(),false);
                sendLocalResponse(identifier,channel,dispositivo,server);
                //Borrar Registro;
                da.removeUsedIdentifier(msgID);
            }
            else
            {
                logger.debug("Inicia el Proceso de "+identifier);
                chlog.addMessage(message.getObject(),true);
                processMessage(pm,messageId,da);
            }
        }
        // Reached only when every step above succeeded; any exception skips the commit and leads
        // to the rollback below.
        da.commit();
    }
    catch (Exception e){
    logger.throwing(e);
    try
    {
        da.rollback();
    }
    catch(Exception e1)
    {
        logger.throwing(e1);
    }
    }
    finally
    {
        // Runs in finally, so every started processor frees its slot in the consumer, even when it
        // fails.
        consumer.endProcess();

        da.close();
    }
  }

  /**
   * Forwards the original payload with MSGID set to the composite identifier, and with channel and
   * device under the lowercase keys "chanel" and "device". If the first send throws, Messages is
   * reconnected and the send is tried once more; a second failure propagates to run.
   */
  private void sendLocalResponse(String pIdentifier,String pChannel,String pDevice,String pServer) throws Exception
  {
      Messages messages = Messages.getInstance(true);
      ObjectMessage msg = messages.createObjectMessage();
      msg.setObject(message.getObject());
      msg.setStringProperty("MSGID",pIdentifier);
      msg.setStringProperty("SERVER" ,pServer);
      msg.setStringProperty("chanel" ,pChannel);
      msg.setStringProperty("device" ,pDevice);
      try
      {
          messages.send(msg);
      }
      catch(Exception e)
      {
          Messages.reconnect();
          messages.send(msg);
      }
  }


}
