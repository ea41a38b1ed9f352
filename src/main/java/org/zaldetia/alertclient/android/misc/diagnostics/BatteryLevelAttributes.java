/*
 * Turns a per-percent table of battery timestamps into XML battery-level elements.
 * logBatteryDecayTimes picks every fifth level that has a timestamp. encodeBatteryLevels wraps
 * each pick in a BatteryLevelAttributes, whose getValue formats the time, level and decay for
 * setElementAttributes using the ATTRIBUTE_ constants as indices into ATTRIBUTES.
 */
package org.zaldetia.alertclient.android.misc.diagnostics;

import java.util.Vector;

import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.coding.ClientAttributes;
import org.zaldetia.alertclient.android.xml.KXmlSerializer;

public class BatteryLevelAttributes extends ClientAttributes {
	private long m_lTimestamp;
	private int m_iBatteryLevel;
	private int m_iDecayTime;
	
	public static final int ATTRIBUTE_LEVEL_TIME	= 0;
	public static final int ATTRIBUTE_LEVEL			= 1;
	public static final int ATTRIBUTE_DECAY_DURATION = 2;
	
	public BatteryLevelAttributes(long lBatteryLevelTime, int iBatteryLevel, int iDecayDuration) {
		super();
		
		m_lTimestamp 		= lBatteryLevelTime;
		m_iBatteryLevel 	= iBatteryLevel;
		m_iDecayTime 		= iDecayDuration;
		// The position of each name must equal its ATTRIBUTE_ constant: LEVEL-TIME is 0, LEVEL is
		// 1 and DECAY-TIME is 2.
		ATTRIBUTES 			= new String[]{"LEVEL-TIME", "LEVEL", "DECAY-TIME"};
	}

	public String getValue(int iAttribute) {
		switch(iAttribute) {
			case ATTRIBUTE_LEVEL_TIME:
				return GeneralUtils.getDateTime(m_lTimestamp, true);
			case ATTRIBUTE_LEVEL:
				return Integer.toString(m_iBatteryLevel);
			case ATTRIBUTE_DECAY_DURATION:
				return GeneralUtils.getHoursMins(m_iDecayTime);
			default:
				return null;	
		}
	}
	
    public static void encodeBatteryLevels(KXmlSerializer kParser, long[] lBattLevels) throws Exception {
    	Vector levels = logBatteryDecayTimes(lBattLevels);
    	// The battery-levels wrapper is written only when at least one decay entry exists, so
    	// nothing is emitted otherwise. logBatteryDecayTimes never returns null, so the null test
    	// never fires.
    	if (levels != null && levels.size() > 0) {
    		kParser.startTag(null, "battery-levels");
    		
    		for (int i=0; i < levels.size(); i++) {
    			long[] lBatteryLevel = (long[])levels.elementAt(i);
    			kParser.startTag(null, "battery-level");
    			setElementAttributes(kParser, new BatteryLevelAttributes(lBatteryLevel[0], (int)lBatteryLevel[1], (int)lBatteryLevel[2])); 
    			kParser.endTag(null, "battery-level");
    		}
    		
    		kParser.endTag(null, "battery-levels");
    	}
    }    
    
    // Decay durations are measured from the highest recorded level (every 5%)
    private static Vector logBatteryDecayTimes(long[] lBattLevels) {
    	Vector vDecayDurations	= new Vector();
    	int iLastIndex			= -1;
    	
    	// Walks down from index 99, so lBattLevels needs at least 100 entries, and index i stands
    	// for level i+1. Only levels 100, 95, 90 and so on with a positive timestamp count, and
    	// the first one found becomes the reference and gets no entry.
    	for (int i=99; i >= 0; i--) {
    		if (lBattLevels[i] > 0 && (i+1)%5 == 0) {
    			if (iLastIndex == -1) {
    				iLastIndex = i;
    				continue;
    			}
    			// Stores {timestamp, level, (timestamp minus reference timestamp) / 1000}. For
    			// example, a reference of 1,000,000 at 100 and 4,600,000 at 95 give {4600000, 95,
    			// 3600}.
    			long[] lLevelDecay = {lBattLevels[i], i+1, (int)(lBattLevels[i]-lBattLevels[iLastIndex])/1000};
    			vDecayDurations.addElement(lLevelDecay);
    		}
    	}
    	return vDecayDurations;
    }
}
