/*
 * Background thread that asks the runtime to collect garbage every four seconds until it is
 * interrupted.
 */
package prilavel.com;

final class GcThread
  extends Thread {
  public final void run() {
    try {
      do {
        Runtime.getRuntime().gc();
        sleep(4000L);
      } while (true);
    } catch (InterruptedException error) {
      error.printStackTrace();
    }
  }
}
