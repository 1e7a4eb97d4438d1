/*
 * Reports battery state used to decide whether work may run: charge level, charging status and
 * temperature. The two deprecated methods read sysfs files under /sys/class/power_supply by
 * running cat, locating the file through getrealPath. The Context-based methods read the sticky
 * ACTION_BATTERY_CHANGED broadcast, which registerReceiver returns for a null receiver without
 * registering anything. isPowerStateOK and isTemperatureStatusOk turn these readings into yes/no
 * answers, and each reader catches its errors and returns a default.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PowerStateUtils {
	
	public static final String TAG = "PowerStateUtils";
	
	/**
	 * @return 当前电池剩余电量，缺省值-1。
	 */
	@Deprecated
	public static int getCurrentCapacity() {
		// Stays -1 when no capacity file is found or reading or parsing fails.
		int ret = -1;
		try {
			// Three bytes fit "100", the largest percentage; for shorter values such as "5\n" the
			// newline and the unread zero bytes are stripped by trim.
			byte[] data = new byte[3];
			String name = getrealPath("capacity");
			if (name != null) {
				Process process = Runtime.getRuntime().exec("cat " + name);
				InputStream is = process.getInputStream();
				try {
					is.read(data);
					ret = Integer.valueOf(new String(data).trim());
				} finally {
					process.destroy();
					is.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Prefers /sys/class/power_supply/battery/<name>; if that is absent, scans each supply
	 * directory one level down and returns the first entry with exactly that name.
	 */
	private static String getrealPath(String name) {
		String path = "/sys/class/power_supply/battery/" + name;
		File dir = new File("/sys/class/power_supply");
		File[] files;
		File temp = new File(path);
		if (!temp.exists()) {
			if (dir.exists()) {
				files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						File[] values = file.listFiles();
						if (null != values) {
							for (File value : values) {
								if (name.equals(value.getName())) {
									return value.getAbsolutePath();
								}
							}
						}
					}
				}
			}
			// Reached when neither the default file nor any match exists, so callers get null and
			// skip the read.
			path = null;
		}
		return path;
	}

	/**
	 * @return 是否正在充电,是1，否0，缺省值0。
	 */
	@Deprecated
	public static int isCharging() {
		int ret = 0;
		try {
			// Sixteen bytes hold status words such as "Charging"; zero padding and the newline are
			// removed by trim before the case-insensitive compare.
			byte[] data = new byte[16];
			String name = "status";
			name = getrealPath(name);
			if (name != null) {
				Process process = Runtime.getRuntime().exec("cat " + name);
				InputStream is = process.getInputStream();
				try {
					is.read(data);
					ret = ("Charging".equalsIgnoreCase(new String(data).trim()) ? 1 : 0);
				} finally {
					process.destroy();
					is.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 当电量>30,判断电量是否正常;当充电时,电量>20,判断电量是否正常.
	 */
    public static boolean isPowerStateOK(Context context) {
        int powerLevel = getPowerLevel(context);
        // E.g. level 25 while charging gives true, 25 not charging gives false, 31 gives true
        // either way, and 20 gives false even while charging.
        return powerLevel > 30 ? true : (powerLevel > 20 && isCharging2(context) ? true : false);
    }

    public static boolean isTemperatureStatusOk(Context context){
    	
        float temperature = getCpuTemperature(context);
        
        // Compared in degrees Celsius; exactly 35.0 still counts as OK.
        return temperature > 35.0F ? false:true;
    }
    
	public static boolean isCharging2(Context context) {
		boolean isCharging = false;
		try {
			// 从广播那里获取电池的当前使用情况
			Intent batteryStatus = context.registerReceiver(
					null, new IntentFilter(
							Intent.ACTION_BATTERY_CHANGED));
			if (null != batteryStatus) {
				// A missing status extra defaults to 0, which matches no charging constant, so the
				// result is false.
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCharging;
	}
	
    /**
     * 是否正在充电或者已充满电
     */
	public static boolean isChargingOrFull(Context context) {
		boolean isChargingOrFull = false;
		try {
			// 从广播那里获取电池的当前使用情况
			Intent batteryStatus = context.registerReceiver(
					null, new IntentFilter(
							Intent.ACTION_BATTERY_CHANGED));
			if (null != batteryStatus) {
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				// Unlike isCharging2, a full battery also counts here.
				isChargingOrFull = (status==BatteryManager.BATTERY_STATUS_CHARGING || status ==BatteryManager.BATTERY_STATUS_FULL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isChargingOrFull;
	}
    
    /**
     * @param context
     *            Context
     * @return 当前电量的百分值
     */
    private static int getPowerLevel(Context context) {
        // Stays 0 on failure or missing broadcast, which makes isPowerStateOK return false.
        int percent = 0;
        try 
        {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            if (null != batteryStatus) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Level and scale go to BatteryUtils.getCurCharge for the percentage; scale
                // defaults to 100 when the extra is absent.
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                percent = BatteryUtils.getCurCharge(level, scale);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return percent;
    }
    
    /**
     * 获取电池温度
     * 
     * @return 当前的电池温度，缺省值0
     */
    public static float getCpuTemperature(Context context) {

        try {

            IntentFilter ifilter = new IntentFilter();   
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);   
            Intent batteryInfo = context.registerReceiver(null, ifilter);
            if(null != batteryInfo) {
                int temp = batteryInfo.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, e.g. 352 becomes 35.2, which
                // fails isTemperatureStatusOk; the value is the battery's temperature.
                float n = temp / 10f;
                return n;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Returned on failure or missing broadcast, which isTemperatureStatusOk treats as OK.
        return 0;
    }
}
