/*
 * Holds process-wide mutable settings as static fields shared between the edit dialog and other
 * screens.
 */
package ye.Edit;

/* 
 * 全局状态类.
 */
public final class GlobalSetting
{
	public static final String DEFAULT_PREVIEW = "0";
	
	public static int mFadeIn = 0;
	public static int mFadeOut = 0;
	public static int VOLUME_RANG = 5; // -5 ~ 5
	/**
	 * Starts at the middle of the 0 to 2·VOLUME_RANG scale, which is an offset of zero.
	 */
	public static int mVolume = VOLUME_RANG;
	public static String isEdit = DEFAULT_PREVIEW;//如果是EDIT就保存到设置目录否则为临时目录
	public static boolean isLastFolder = true;//判断按下返回键是到主界面还是上级目录
	public static String mFolder = "/";//当前话面的路径
}
