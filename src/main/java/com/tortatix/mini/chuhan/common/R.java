package com.tortatix.mini.chuhan.common;

/** 资源常量类。 */
public final class R {
	public static final class drawable{
		public static final int icon=2130837616;
		public static final int loading960x640=2130837619;
		public static final int login960x640=2130837620;
	}
	
	public static final class layout {
		public static final int updateengine=2130903041;
	}

	public static final class string {
		public static final int app_name=2131099648;//名称
		public static final int copytip=2131099649;//拷贝中
		public static final int copyfinishtip=2131099650;//拷贝完成
		public static final int exit_title=2131099651;//确定退出提示
		public static final int exit_confirm=2131099652;
		public static final int exit_cancel=2131099653;
		public static final int update_url=2131099654;//地址
		public static final int verfile_name=2131099655;//版本
		public static final int chuhan_channel_id=2131099656;	//渠道id
		public static final int restartTitle=2131099657;  //重启提示
		public static final int restart=2131099658;      //重启
	}

	public static final class style {	
		public static final int startup=2131034112;
	}
	
	public static final class color {		
		public static final int updatetextcolor=2131165184;
	}
	
	public static final class id {		
		public static final int button_startgame=2131230721;//开始游戏按钮
		public static final int progressBarUpdate=2131230722;//进度条
		public static final int containerMain=2131230723;  //主容器
		public static final int containerCurrent=2131230724;  //当前版本容器
		public static final int containerNew=2131230725;  //新版本容器
		public static final int textViewCurVerLabel=2131230726;  //当前版本标签
		public static final int textViewCurVer=2131230727;  //当前版本
		public static final int containerProgress=2131230728;  //进度条容器
		public static final int textViewNewVerLabel=2131230729;  //新版本标签
		public static final int textViewNewVer=2131230730;  //新版本
		public static final int textViewInfo=2131230731;  //提示
		public static final int textViewPercent=2131230732;  //百分比
		public static final int textViewCopyTip=2131230733;  //拷贝提示
		public static final int textViewDownSize=2131230720;
	}
}
