package com.dorrevik.help;

import java.util.ArrayList;

/**
 * The recharge help chapters. The pay dialogs expand them by index: 0 general, 1 乐豆, 2 Alipay,
 * 3 Tenpay, 4 card (神州付), 5 mo9.
 */
public class HelpUtil {

	public static ArrayList<FirstLevelHelpBean> getAllChapterList() {
		// The order is the index contract in the class comment; inserting a chapter shifts every
		// later index the pay dialogs expand.
		ArrayList<FirstLevelHelpBean> list = new ArrayList<FirstLevelHelpBean>();
		list.add(new FirstLevelHelpBean("充值说明",
				"充值到账后乐豆会存入当前账户，长时间未到账请联系客服。"));
		list.add(new FirstLevelHelpBean("关于乐豆",
				"乐豆用于购买游戏内商品，1元可换100乐豆。"));
		list.add(new FirstLevelHelpBean("支付宝充值",
				"选择支付宝后按页面提示登录并确认付款即可。"));
		list.add(new FirstLevelHelpBean("财付通充值",
				"选择财付通后按页面提示登录并确认付款即可。"));
		list.add(new FirstLevelHelpBean("神州付充值卡充值",
				"填写充值卡的卡号和密码后提交，所选金额要与卡面额一致。"));
		list.add(new FirstLevelHelpBean("mo9充值",
				"选择mo9后按页面提示填写手机号并确认即可。"));
		return list;
	}
}
