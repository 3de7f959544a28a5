/*
 * Lets a user forcibly release the distributed lock held for one bill's pre-processing. The
 * clearlock toolbar item opens a Yes/No warning. The callback acts only on a Yes answer to that
 * warning. It clears the lock and the app-cache entry named after the form's billid, then reports
 * success.
 */
package kd.fi.fgptas.formplugin.fileanalysis.modalpre;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/***
 * 
 * 预处理结果查询界面事件处理
 *
 */
public class ModalPreResultFormPlugin extends AbstractFormPlugin {

	private static final String PRE_AUDIT_LOCK_PATH = "modal_pre_lock/";
	private static final String CACHE_KEY = "modalPreBillUUID_";

	@Override
	public void registerListener(EventObject e) {
		// Without this registration itemClick is never called for toolbar items, so clearlock
		// would do nothing.
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * 工具条点击事件监听
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();

		if (itemKey.equals("clearlock")) {
			this.getView().showConfirm(
					ResManager.loadKDString(
							"清除互斥会导致当前正在执行的预处理释放互斥锁，可能会导致两次预处理的结果互相覆盖，确认清除？",
							"ModalPreResultFormPlugin_0", "fi-fgptas-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("clearLockCallBack", this));
		}

	}

	/**
	 * 消息提示框点击
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		// The callback id ties this branch to the clearlock warning. A No answer, or any other
		// dialog's callback, changes nothing.
		if ("clearLockCallBack".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
			// The key is the path prefix plus the billid value. For example, billid 1001 gives
			// modal_pre_lock/1001, so only that bill's lock is cleared.
			String lockKey = PRE_AUDIT_LOCK_PATH + this.getModel().getValue("billid");
			DLock.forceClear(lockKey);
			// The cache key is built from the same billid, so the cached entry for that bill is
			// dropped together with its lock.
			AppCache.get("fgptas").remove(CACHE_KEY + this.getModel().getValue("billid"));// 删除缓存
			this.getView().showSuccessNotification(ResManager.loadKDString("清除互斥成功。",
					"ModalPreResultFormPlugin_1", "fi-fgptas-formplugin", new Object[0]));
		}

	}

}
