/*
 * Builds explicit intents aimed at the app's own package (AppEnv.packageName), reads extras with
 * fallback defaults, and launches activities, services and broadcasts. Most launch paths use the
 * application context from ContextUtils. The String-based newIntent overloads all end in
 * newIntent(packageName, className), which is where the target package is set. openFile picks a
 * MIME type from the URI's extension and shows a toast when no app can open it. intentToString
 * builds a readable dump of an intent, field by field.
 */
package com.qihoo.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

/**
 * 实现对intent的处理：比如创建intent对象、读取intent属性含有的值、打印intent对象里的信息、安全的启动service、安全的启动Activity;
 * 一般启动一个Activity代码写法：
 *      Intent intent = new Intent(AppEnv.getApplicationContext(), XXXXXAcitivity.class);
 *      intent.addFlag(Intent.FLAG_ACTIVITY_NEW_TASK);
 *      XXXAcitivity.this.startActivity(intent)；
 * 考虑到是从系统service中启动一个Activity，其写法为：
 *      Intent intent = new Intent(AppEnv.getApplicationContext(), com.qihoo.appstore.activities.FirstRunWithSplashActivity.class); 
 *      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(intent);
 */
public class IntentUtils {

	/**
	 * 没有可打开此类文件的应用时的提示
	 */
	private static final String ERR_NORELATEDAPP = "尚未安装查看此类文件的软件";

	/**
	 * 通过指定的URI打开文件
	 * 
	 * @param context
	 * @param intentUri
	 */
	public static void openFile(Context context, Uri intentUri) {
		// If either argument is null the method does nothing: no intent is sent and no toast is
		// shown.
		if (intentUri != null && context != null) {
			Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
			openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extension is taken from the whole URI string, so a URI ending in
			// ".../report.txt" passes that extension to MimeTypeUtils.
			String type = MimeTypeUtils.getMimeType(FileTypeUtils.getExtName(intentUri.toString()));
			openFileIntent.setDataAndType(intentUri, type);
			try {
				context.startActivity(openFileIntent);
			} catch (ActivityNotFoundException e) {
				// The toast uses the application context rather than the caller's context, so it
				// does not depend on the caller still being alive.
				ToastUtil.showShort(ContextUtils.getApplicationContext(), ERR_NORELATEDAPP);
			}
		}
	}

	/**
	 * 创建Intent对象
	 * 
	 * @param cls
	 *            Activity/Service/Broadcast提供的Java类
	 */
	public static Intent newIntent(Class cls) {
		// Only the class name is used, so the package comes from AppEnv.packageName through
		// newIntent(String).
		return newIntent(cls.getName());
	}

	/**
	 * 创建Intent对象 (一次性初始化input参数)
	 * 
	 * @param className
	 *            Acitivity/Service/Broadcast的包名+类名
	 * @param input
	 *            Bundle类型的input数据, 允许为null
	 */
	public static Intent newIntent(String className, Bundle input) {
		Intent intent = newIntent(className);
		if (input != null) {
			// A null Bundle leaves the intent with no extras; otherwise all of its entries are
			// copied into the intent.
			intent.putExtras(input);
		}
		return intent;
	}

	/**
	 * 取bool参数值
	 * 
	 * @param name
	 *            参数名
	 * @param defaultValue
	 *            默认值
	 */
	public static boolean getBooleanExtra(Intent intent, String name, boolean defaultValue) {
		boolean result = defaultValue;
		try {
			// Any exception inside the try, including a NullPointerException from a null intent,
			// leaves the caller's default as the result.
			result = intent.getBooleanExtra(name, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 取int参数值
	 * 
	 * @param name
	 *            参数名
	 * @param defaultValue
	 *            默认值
	 */
	public static int getIntExtra(Intent intent, String name, int defaultValue) {
		int result = defaultValue;
		try {
			result = intent.getIntExtra(name, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 取long参数值
	 * 
	 * @param name
	 *            参数名
	 * @param defaultValue
	 *            默认值
	 */
	public static Long getStringExtra(Intent intent, String name, Long defaultValue) {
		Long result = defaultValue;
		try {
			// The Long default is unboxed for getLongExtra. A null defaultValue throws inside the
			// try, is caught, and null is returned.
			result = intent.getLongExtra(name, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 取string参数值
	 * 
	 * @param name
	 *            参数名
	 * @param defaultValue
	 *            默认值
	 */
	public static String getStringExtra(Intent intent, String name, String defaultValue) {
		String result = defaultValue;
		try {
			result = intent.getStringExtra(name);
			// getStringExtra yields null both when the key is missing and when a null was stored,
			// and both cases fall back to the default.
			if (result == null) {
				result = defaultValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 放入参数
	 * 
	 * @param name
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public static void putExtra(Intent intent, String name, Object value) {
		// The branch is chosen by the value's runtime type, and the first matching type wins.
		if (value instanceof String) {
			intent.putExtra(name, (String) value);
		} else if (value instanceof Integer) {
			intent.putExtra(name, (Integer) value);
		} else if (value instanceof Float) {
			intent.putExtra(name, (Float) value);
		} else if (value instanceof Long) {
			intent.putExtra(name, (Long) value);
		} else if (value instanceof Boolean) {
			intent.putExtra(name, (Boolean) value);
		} else if (value instanceof Bundle) {
			intent.putExtra(name, (Bundle) value);

		} else {
			// Null and any unlisted type, such as Double, reach this branch, and nothing is put
			// into the intent.
			PredicateUtils.safeCheck(false);
		}
	}

	/**
	 * 启动Activity
	 * 
	 * @param context
	 *            上下文
	 * @param cls
	 *            启动的Acitivity类
	 */
	public static void startActivity(Context context, Class cls) {
		startActivity(context, newIntent(cls));
	}

	/**
	 * 启动Activity
	 * 
	 * @param context
	 *            上下文
	 * @param intent
	 *            启动的Intent
	 */
	public static void startActivity(Context context, Intent intent) {
		// A context that is not an Activity has no task to launch into, so FLAG_ACTIVITY_NEW_TASK
		// is added. This changes the caller's intent object.
		if (!(context instanceof Activity)) {// this is not activity context then need new flag
												// FLAG_ACTIVITY_NEW_TASK
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		BackgroundStartActivity.startActivity(context, intent);
	}

	/**
	 * 启动Service
	 * 
	 * @param intent
	 *            启动的Intent
	 */
	public static void startService(Intent intent) {
		try {
			// Exceptions thrown when starting the service are printed and swallowed, so callers
			// get no failure signal.
			ContextUtils.getApplicationContext().startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动Service
	 * 
	 * @param className
	 *            启动的Service类名
	 */
	public static void startService(String className) {
		// An empty action is set, not a null one.
		startService(AppEnv.packageName, className, "");
	}

	/**
	 * 启动Service
	 * 
	 * @param className
	 *            启动的Service类名
	 * @param action
	 *            action of intent
	 */
	public static void startService(String className, String action) {
		startService(AppEnv.packageName, className, action);
	}

	/**
	 * 启动Service
	 * 
	 * @param packageName
	 *            包名
	 * @param className
	 *            启动的Service类名
	 * @param action
	 *            action of intent
	 */
	public static void startService(String packageName, String className, String action) {
		// The component uses packageName, but newIntent also sets the intent's package to the
		// app's own package.
		Intent intent = IntentUtils.newIntent(packageName, className);
		intent.setAction(action);
		startService(intent);
	}

	public static void sendBroadcast(Intent intent) {
		// Unlike startService, exceptions from sendBroadcast are not caught here.
		ContextUtils.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * 创建Intent对象
	 * 
	 * @param className
	 *            Acitivity/Service/Broadcast的类名
	 */
	public static Intent newIntent(String className) {
		return newIntent(AppEnv.packageName, className);
	}

	/**
	 * 创建Intent对象
	 * 
	 * @param packageName
	 *            包名
	 * @param className
	 *            Acitivity/Service/Broadcast的类名
	 */
	public static Intent newIntent(String packageName, String className) {
		Intent intent = new Intent();
		// Component and package are set separately, so newIntent("a.b", "a.b.X") targets component
		// a.b/a.b.X while the package filter is AppEnv.packageName.
		intent.setClassName(packageName, className);
		intent.setPackage(AppEnv.packageName);
		return intent;
	}

	/**
	 * 安全打印
	 * 
	 * 实现Intent类toShortString方法, 防止toShortString方法抛出异常
	 * 
	 * @param intent
	 *            intent对象
	 */
	public static String intentToString(Intent intent) {
		// A null intent produces null, not an empty "Intent { }" string.
		String result = null;
		if (null != intent) {
			StringBuilder sb = new StringBuilder();
			// Each section is added only when its field is set, and each ends with a comma. With
			// action "A" and flags 0x10000000 the result is "Intent { act = A, flg = 0x10000000,
			// }".
			sb.append("Intent { ");
			{// add action
				String action = intent.getAction();
				if (null != action) {
					sb.append("act = ").append(action).append(",");
				}
			}
			{// add categories
				Set<String> categories = intent.getCategories();
				if (null != categories) {
					sb.append(" cat = [");
					boolean gotOne = false;
					for (String category : categories) {
						if (gotOne) {
							sb.append(", ");
						}
						sb.append(category);
						gotOne = true;
					}
					sb.append("]");
				}
			}
			{// add data
				Uri data = intent.getData();
				if (null != data) {
					sb.append(" dat = ").append(data).append(",");
				}
			}
			{// add type
				String type = intent.getType();
				if (null != type) {
					sb.append(" typ = ").append(type).append(",");
				}
			}
			{// add flag
				int flags = intent.getFlags();
				// Zero flags are left out entirely. Other values print as unpadded lowercase hex.
				if (0 != flags) {
					sb.append(" flg = ").append("0x").append(Integer.toHexString(flags)).append(",");
				}
			}
			{// add packageName
				String pkg = intent.getPackage();
				if (null != pkg) {
					sb.append(" pkg = ").append(pkg).append(",");
				}
			}
			{// add component
				ComponentName cmp = intent.getComponent();
				if (null != cmp) {
					sb.append(" cmp = ").append(cmp.flattenToShortString()).append(",");
				}
			}
			{// add bounds
				Rect bounds = intent.getSourceBounds();
				if (null != bounds) {
					sb.append(" bnds = ").append(bounds.toShortString()).append(",");
				}
			}
			{// add extras
				Bundle extras = intent.getExtras();
				if (null != extras) {
					sb.append(" extras = [");
					// Reading extras can throw while values are unparcelled. The try keeps
					// whatever was appended so far, and the closing bracket at the end of this
					// block is still added.
					try {
						boolean gotOne = false;
						for (String key : extras.keySet()) {
							if (gotOne) {
								sb.append(", ");
							}
							gotOne = true;
							sb.append(key).append(" = ");
							Object value = extras.get(key);
							// Only one level of nested Bundle is expanded. Values inside it that
							// are Bundles are printed through their own toString.
							if (null != value && value instanceof Bundle) {// extras2 = bundle
								sb.append(" [extras2 = [");
								boolean gotOne2 = false;
								for (String key2 : ((Bundle) value).keySet()) {
									Object value2 = ((Bundle) value).get(key2);
									if (gotOne2) {
										sb.append(", ");
									}
									gotOne2 = true;
									sb.append(key2).append(" = ")
											.append((value2 instanceof byte[]) ? new String((byte[]) value2) : value2);
								}
								sb.append("] ]");
							} else {// extras = normal object
								// Byte arrays are shown as text decoded with the platform default
								// charset. Other values use String.valueOf, so null prints as
								// "null".
								sb.append((value instanceof byte[]) ? new String((byte[]) value) : value);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					sb.append("]");
				}
			}
			sb.append(" }");
			result = sb.toString();
		}
		return result;
	}
}
