/*
 * Declares a list plugin whose new-data, close-callback and message-box confirm handlers are
 * overridden with empty bodies, so this plugin adds no behaviour for those events; the constants
 * name agreement dialog actions, a confirm action and the message resource group.
 */
package kd.fi.fgptas.formplugin;

import java.util.EventObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class PrivacyCheckPlugin extends AbstractListPlugin {

    private static final String CLOSEFSP = "closefsp";
    private static final String TENANT_CLOSEFSP = "tenantclosefsp";
    private static final String RESOURCE = "fi-fgptas-formplugin";
    private static final String PRICACYTIPFSP = "pricacytipfsp";
    private static final String AGREEMENTCONFIRM = "agreementConfirm";


    @Override
    public void afterCreateNewData(EventObject e) {
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

}
