/*
 * Turns a byte string into letters and back, using a 16-byte key and a state byte chained from one
 * output byte to the next. iPN_StringEnc picks a random start state and writes it, then each
 * result, as two characters: the high nibble plus 'A' and the low nibble plus 'a'. iPN_StringDnc
 * reads the state back from the first pair and reverses the steps.
 */
package com.fendavex.dps;

import android.util.Log;

import java.util.Arrays;
import java.util.Random;

public class WiPN_StringEncDec {
	public int iPN_StringEnc(byte[] keystr,byte[] srcstr,byte[] destdst,int destlen){
		int ret=0;
		int r,s,key1,i;
		int[] Key = new int[17];
		
		if(destlen<3+srcstr.length*2){
			Log.i("WiPN", "Enc too long:"+destlen+" ->"+(3+srcstr.length*2));
			return -1;
		}
		
		for(i=0;i<16;i++){
			Key[i] = keystr[i];
		}
		Random myrandom = new Random();
		myrandom.setSeed(System.currentTimeMillis());
		r = myrandom.nextInt();
		r &= 0x7fffffff;
		s = r%256;
		
		Arrays.fill(destdst, (byte) 0);
		// Example: a state of 0x3C becomes 'D' (0x41+3) and 'm' (0x61+12).
		destdst[0] = (byte)(((s&0xf0)>>4)+0x41);
		destdst[1] = (byte)((s&0x0f)+0x61);
		for(i=0;i<srcstr.length;i++){
			key1 = Key[(s%23*s+i)%16];
			s = key1^s^srcstr[i];
			destdst[i*2+2] = (byte)(((s&0xf0)>>4)+0x41);
			destdst[i*2+3] = (byte)((s&0x0f)+0x61);
		}
		return ret;
	}
	public int iPN_StringDnc(byte[] keystr,byte[] srcstr,byte[] destdst,int destlen){
		int ret=-1;
		int s=0,r=0,key1,i;
		int[] Key = new int[17];
		int srclen=0;
		
		for(i=0;i<srcstr.length;i++){
			if(srcstr[i]!=0)
				srclen+=1;
			else
				break;
		}
		if(destlen<(srclen/2)) return ret;
		if((srclen%2)==1) return ret;
		
		for(i=0;i<16;i++){
			Key[i] = keystr[i];
		}
		
		Arrays.fill(destdst, (byte) 0);
		s = ((srcstr[0]-0x41)<<4)+(srcstr[1]-0x61);
		for(i=0;i<srclen/2-1;i++){
			key1 = Key[(s%23*s+i)%16];
			r = srcstr[i*2+2]-0x41;
			r = r<<4;
			r += srcstr[i*2+3]-0x61;
			destdst[i]=(byte) (r^key1^s);
			if((destdst[i]>'\177')||(destdst[i]<' ')){
				return ret;
			}
			// The next key index depends on the encoded byte, as in the encoder, where s also
			// becomes the output byte.
			s=r;
		}
		return 0;
	}

}
