package kd.fi.fgptas.business.audit.helper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

class TmpEngineCheckTest {
    @Test
    void check() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_expense_bill");
        bill.set("billno", "BX-9"); bill.set("amount", new BigDecimal(5));
        bill = SaveServiceHelper.save(new DynamicObject[]{bill})[0];
        System.out.println("RES " + BillAuditHelper.process(new BillAuditHelperParam().entityNumber("test_expense_bill").entityId(bill.getPkValue())));
        System.out.println("RES2 " + BillAuditHelper.process(new BillAuditHelperParam().entityNumber("test_expense_bill").entityId(bill.getPkValue()).useFgptasUser(true)));
        System.out.println("MODAL " + BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new kd.bos.orm.query.QFilter("billid", "=", bill.getPkValue()).toArray()));
    }
}
