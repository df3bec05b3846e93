/*
 * Background thread that sends one text message through the Wireless Messaging API and reports the
 * outcome to its EditorScreen. The constructor fixes the destination: a fixed address when the
 * screen's data flag is set, otherwise the number typed into the screen's input form. run then
 * opens an sms connection, sends once, and wakes the screen's worker, which waits on the result.
 */
package prilavel.com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {
   private MessageConnection connection;
   private String message;
   private String address;
   private final EditorScreen owner;

   public SmsSender(EditorScreen owner, String message ) {
      this.owner = owner;
      this.message = "";
      this.message = message ;
      if (EditorScreen.isFromData(owner)) {
         this.address = "30000000:1212";
      } else {
         // The phone number is field 1.
         this.address = EditorScreen.getInputForm(owner).getFieldText(1);
      }
   }

   public final void run() {
         try {
            // A connection left from an earlier run is closed before a new one is opened.
            if (this.connection != null) {
               this.connection.close();
               this.connection = null;
            }

            this.connection = (MessageConnection)Connector.open("sms://" + this.address);
            // newMessage("text") yields a TextMessage, so this cast holds.
            TextMessage textMessage = (TextMessage)this.connection.newMessage("text");
            System.out.println(" byteMessage  ---------- : " + this.message);
            textMessage.setPayloadText(this.message);
            this.connection.send(textMessage);
            this.connection.close();
            System.out.println("send ...");
            // Success is recorded and the worker waiting on this send is woken.
            EditorScreen.setSendSucceeded(this.owner, true);
            EditorScreen.getWorker(this.owner).wake();
         } catch (Exception e) {
            e.printStackTrace();
            // Failure is recorded, the worker is woken so it does not wait forever,
            // then cleared.
            EditorScreen.setSendSucceeded(this.owner, false);
            EditorScreen.getWorker(this.owner).wake();
            EditorScreen.clearWorker(this.owner, null);

            // The connection is closed again in case the failure happened before the normal close.
            try {
               if (this.connection != null) {
                  this.connection.close();
               }
            } catch (Exception closeError) {
               closeError.printStackTrace();
            }
         }
   }
}
