/*
 * Maps numeric channel IDs to short text names and back. getName and getID cover the same eleven
 * channels, so each of those maps both ways. SewData uses getName to label every block it decodes.
 */
package sew;

/** 
 * SEW channel definitions
 *    
 **/
public class SewUtils {
	// ID's
	public final static int ECG = 1;             /** ECG channel ID */
	public final static int ACC_X = 6;           /** Acceleration channel ID */
	public final static int ACC_Y = 7;			 /** Acceleration channel ID */
	public final static int ACC_Z = 8;			 /** Acceleration channel ID */
	public final static int RESP = 13;           /** Respiration channel ID */

	public final static int ALG_ECG_Q = 0x81;    /** ECG signal quality */
	public final static int ALG_ECG_HR = 0x84;    /** Heart rate */
	public final static int ALG_ECG_RR = 0x85;    /** RR period */
	public final static int ALG_ECG_HRV = 0x8F;   /** HRV */
	public final static int ALG_ACTIVITY_CLASS = 0x8B; /** Activity class */
	public final static int ALG_ACTIVITY_PACE = 0x96;
	public final static int ALG_ACTIVITY_PACEPERIOD = 0x95;
	public final static int ALG_RESPIRATION_BR = 0x8D;
	public final static int ALG_RESPIRATION_BA = 0x8E;
	public final static int ALG_RESPIRATION_Q = 0x90;
	
	// Names
	public final static String ECG_TXT = "ecg";
	public final static String RESP_TXT = "resp";
	public final static String ACC_X_TXT = "acc_x";
	public final static String ACC_Y_TXT = "acc_y";
	public final static String ACC_Z_TXT = "acc_z";
	public final static String HR_TXT = "hr";
	public final static String BR_TXT = "br";
	public final static String ECG_QI_TXT = "ecg_qi";
	public final static String RESP_QI_TXT = "resp_qi";
	public final static String CLASS_TXT = "class";
	public final static String PACE_TXT = "pace";
	
	// codes of the activity class
	public final static int OTHER = 0;
	public final static int LYING = 1;
	public final static int SITTING_STANDING = 2;
	public final static int WALKING = 3;
	public final static int RUNNING = 4; 

	
	/**
	 * ALG_ECG_RR, ALG_ECG_HRV, ALG_ACTIVITY_PACEPERIOD, ALG_RESPIRATION_BA and any unknown number
	 * have no case here and give null, so data blocks for those channels carry a null name.
	 */
	public static String getName(int id) {
		String name = null;
		
		switch (id) {
		case ECG:
			name = ECG_TXT;
			break;
		case RESP:
			name = RESP_TXT;
			break;
		case ACC_X:
			name = ACC_X_TXT;
			break;
		case ACC_Y:
			name = ACC_Y_TXT;
			break;
		case ACC_Z:
			name = ACC_Z_TXT;
			break;
			
		case ALG_ECG_Q:
			name = ECG_QI_TXT;
			break;
		case ALG_ECG_HR:
			name = HR_TXT;
			break;
		case ALG_RESPIRATION_BR:
			name = BR_TXT;
			break;
		case ALG_RESPIRATION_Q:
			name = RESP_QI_TXT;
			break;
		case ALG_ACTIVITY_CLASS:
			name = CLASS_TXT;
			break;
		case ALG_ACTIVITY_PACE:
			name = PACE_TXT;
			break;
		}
		
		return name;
	}

	/**
	 * Matching is exact and case sensitive through String.equals, so "ECG" gives -1. The name must
	 * not be null, because name.equals would throw a NullPointerException.
	 */
	public static int getID(String name) {
		int id = -1;
		
		if (name.equals(ECG_TXT))
			return ECG;
	    else if (name.equals(ACC_X_TXT))
	    	return ACC_X;
	    else if (name.equals(ACC_Y_TXT))
	    	return ACC_Y;
	    else if (name.equals(ACC_Z_TXT))
	    	return ACC_Z;
	    else if (name.equals(RESP_TXT))
	    	return RESP;
	    else if (name.equals(ECG_QI_TXT))
	    	return ALG_ECG_Q;
	    else if (name.equals(RESP_QI_TXT))
	    	return ALG_RESPIRATION_Q;
	    else if (name.equals(HR_TXT))
	    	return ALG_ECG_HR;
	    else if (name.equals(BR_TXT))
	    	return ALG_RESPIRATION_BR;
	    else if (name.equals(CLASS_TXT))
	    	return ALG_ACTIVITY_CLASS;
	    else if (name.equals(PACE_TXT))
	    	return ALG_ACTIVITY_PACE;
		
		// Reached only when no name matches. -1 is not one of the IDs defined here.
		return id;
	}
}
