/*
 * Plays the game's sound: two MIDI tracks and three AMR effects, each loaded once into a Player by
 * the constructor and then driven through static methods. In GameScreen every call goes through
 * playEffect: -1 stops everything, 0 and 1 play a MIDI track once, and 2 to 4 play effect 0 to 2,
 * all only while SettingsStore.musicEnabled is set. current and currentMidi remember the last
 * effect and track, and softPlaying records which kind played last, so playMidi knows which player
 * to stop first.
 */
package obdetra;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class SoundManager {

    private final static String[] midiFiles={"z_1","z_2"};
    private final static String[] sampleFiles={"z_obj","z_pillas","z_matas"};
    private static final boolean[]managed={true,true,true,true,true};
    private static byte current=0;
    private static byte currentMidi=0;
    private static boolean softPlaying=false;
   
    
    public static Player[] midiPlayers;
    private static Player[] samplePlayers;
    
    public static boolean playing=false;


    /**
     * Each loop has its own try, so a failing MIDI load does not stop the effects loading, though
     * a failure inside a loop leaves the later players of that loop null. Effects are prefetched
     * here so start has less to do; MIDI players are prefetched in playMidi instead.
     */
    public SoundManager()
    {
      
        midiPlayers=new Player[midiFiles.length];
        samplePlayers=new Player[sampleFiles.length];
        try{

            for(int t=0;t<midiPlayers.length;t++)
            {
                midiPlayers[t]=Manager.createPlayer(this.getClass().getResourceAsStream("/obdetra/snd/"+midiFiles[t]+".mid"),"audio/midi");
                midiPlayers[t].realize();
            }
            currentMidi=0;
        }
        catch(MediaException ex){  
             System.out.println("problemas creando midis");
           System.out.println("media error: "+ex);}
        catch(Exception ex){
            System.out.println("exception error : "+ex);
          }
        try{

            for(int t=0;t<samplePlayers.length;t++)
            {
              samplePlayers[t]=Manager.createPlayer(this.getClass().getResourceAsStream("/obdetra/snd/"+sampleFiles[t]+".amr"),"audio/amr");
                samplePlayers[t].realize();
                samplePlayers[t].prefetch();
            }
            current=0;
        }
        catch(MediaException ex){
           System.out.println("problemas creando sonidos");
           System.out.println("media error: "+ex);}
        catch(Exception ex){    System.out.println("exception error : "+ex);
         }

    }

    
    public final static void playEffect(byte id)
    {   // parar todo
        // Ids above 4 or below -1 do nothing; id 3 becomes effect 1, and track ids 0 and 1 are
        // passed with loop 1, which plays once.
        if(id==-1)stopAll();
        else if(SettingsStore.musicEnabled&&id>-1&&id<5)
        {
            try{
                if(id<2)SoundManager.playMidi(id, 1);
                else
                    playSample((byte)(id-2));
            }catch(Exception ex){}
        }
    }
    public final static void playSample(byte clip)
    {
        if(SettingsStore.musicEnabled)
            try{
            	// solo si no hay uno sonando aun
         boolean playing=(managed[clip]||
         	samplePlayers[current].getState() != Player.STARTED||
         	samplePlayers[currentMidi].getState() != Player.STARTED);
         
       if(playing)
    	{
	         samplePlayers[current].stop();
	         samplePlayers[clip].start();
	         System.out.println("tirando efecto "+clip);
	         current=clip;
	         softPlaying=false;
    	}
      }catch(Exception ex){
              System.out.println("error de sonido"+ex);
          }
    }

    public final static void playMidi(byte track,int loop)
    {
       
        int loopCount=1;
          // Any loop value other than 0 gives a count of 1, a single play.
          if (loop==0) loopCount=-1; //loop indefinitely
          byte lastMidiPlayed=currentMidi;
         try
          {
              // softPlaying false means an effect played last, so that effect is stopped;
              // otherwise the previous track is stopped and deallocated, releasing its resources.
              if(!softPlaying && samplePlayers[current].getState() == Player.STARTED){
                byte last=current;
              samplePlayers[last].stop();
              }
              else if(softPlaying &&midiPlayers[currentMidi].getState() == Player.STARTED)
			{
	              midiPlayers[lastMidiPlayed].stop();
	              midiPlayers[lastMidiPlayed].deallocate();
			}

              // prefetch is needed again after a deallocate, and the loop count is set before
              // start because MMAPI rejects setLoopCount on a started player.
              midiPlayers[track].prefetch();
              midiPlayers[track].setLoopCount(loopCount);
              midiPlayers[track].start();
              playing = true;
              currentMidi=track;
           softPlaying=true;
        }catch (MediaException ex) {
             System.out.println("error de media"+ex);
        } catch (Exception ex) {
             System.out.println("error de midi "+ex);

          }

    }

    public final static void stopAll()
    {
       // Each stop has its own try, so a failure, including null arrays before construction,
       // cannot leave the other player running.
       try{ midiPlayers[currentMidi].stop();}catch(Exception ex){}
       try{ samplePlayers[current].stop();}catch(Exception ex){}
       playing=false;
    }

    public final static void reset()
    {
        
    }
}
