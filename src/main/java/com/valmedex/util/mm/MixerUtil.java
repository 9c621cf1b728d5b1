/*
 * Prints Java Sound information to the console: every installed mixer, then for the first mixer
 * its controls, its volume range, its open target lines, and each source line with that line's
 * controls, before exiting.
 */
package com.valmedex.util.mm;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

public class MixerUtil 
{
  public static void main(String args[]) throws LineUnavailableException
  {
    FloatControl control;
    Control c[];
    
    //*Mixers
    Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
    for(int i = 0; i < mixerInfo.length; i++)
      System.out.println("mixer " + i + "=" + mixerInfo[i]);
    // Only the first mixer is inspected; with no mixers installed this index throws
    // ArrayIndexOutOfBoundsException.
    Mixer mixer = AudioSystem.getMixer(mixerInfo[0]);
    c = mixer.getControls();
    for(int i = 0; i < c.length; i++)
      System.out.println("control " + i + "=" + c[i]);
    // getControl throws IllegalArgumentException if this mixer has no VOLUME control.
    control = (FloatControl)mixer.getControl(FloatControl.Type.VOLUME);
    System.out.println("min=" + control.getMinimum() + ", max=" + control.getMaximum());
    
    //*TargetLines
    Line lines[] = mixer.getTargetLines();
    System.out.println("*lines.length=" + lines.length);
    for(int i = 0; i < lines.length; i++)
      System.out.println(i + ")=" + lines[i].toString());

    //*Source lines
    Line.Info lineInfo[] = mixer.getSourceLineInfo();
    System.out.println("*lineInfo.length=" + lineInfo.length);
    for(int i = 0; i < lineInfo.length; i++)
    {
      // getLine obtains each source line without opening it.
      Line l = mixer.getLine(lineInfo[i]);
      System.out.println(i + ")=" + lineInfo[i].toString() + ", " + l);
      c = l.getControls();
      for(int j = 0; j < c.length; j++)
        System.out.println("control " + j + "=" + c[j]);
    }
    
    
    System.exit(0);
  }
}
