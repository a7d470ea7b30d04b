package obdetra;

/* Hilo auxiliar para estimular el evento de Key Pressed. */

public class KeyRepeatThread extends Thread
{
    private volatile boolean stopped = false;
    public int delay = 20;	
    public volatile int pendingKey = 0;
    public boolean active = false;
    public volatile boolean suspended = false;
    
    /** the canvas that receives the repeated key. */
    private GameCanvas canvas;

    /* Método constructor que guarda el canvas e inicia el hilo. */
    public KeyRepeatThread(GameCanvas canvas)
    {
        super();
        this.canvas = canvas;
        this.start();
    }
    
    /* Método run del thread. Se basa en los auxiliares pendingKey y suspended.
     * A intervalos regulares (definidos por delay), la tecla presionada es comunicada
     * a través del canvas.
     */
    public void run()
    {        
        while (!stopped)
        {
            while ((pendingKey == 0) || (suspended)) { if (stopped) return; Thread.yield(); }
            // A pendingKey of zero means no key, so key code 0 can never be repeated.
            canvas.repeatKey(pendingKey);
            try {Thread.sleep(delay);} catch (InterruptedException e) {}                        
        }        
    }
    
    /* Termina el hilo; se llama al destruir el juego. */
    public void cancel()
    {
        stopped = true;
    }

}
