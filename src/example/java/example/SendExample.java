package example;

import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.smsutil.ConfigManager;
import com.drarano.mwgate.smsutil.SmsSendConn;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of the library's use: registers an account, sends an SMS, then reads the balance, the
 * status reports and the uplink messages. Arguments: ADDRESS USERID PASSWORD MOBILE, by default
 * those of the stand-in as the README starts it.
 */
public class SendExample {

    public static void main(String[] args) {
        // Each argument is optional by position; any that is missing falls back to its default, so
        // running with no arguments uses all four defaults.
        String address = args.length > 0 ? args[0] : "127.0.0.1:8090";
        String userid = args.length > 1 ? args[1] : "DEMO01";
        String password = args.length > 2 ? args[2] : "secret";
        String mobile = args.length > 3 ? args[3] : "13800138000";

        // true: pooled keep-alive connections; false: a short connection per call
        SmsSendConn smsSendConn = new SmsSendConn(true);
        // The account must be registered before any send or query, because every connection is
        // chosen from ConfigManager's account map. The null after the address leaves out a backup
        // address.
        System.out.println("setAccountInfo: " + ConfigManager.setAccountInfo(userid, password, 1, address, null, null, null));
        System.out.println("balance before: " + smsSendConn.getBalance(userid));

        Message message = new Message();
        message.setUserid(userid);
        message.setMobile(mobile);
        message.setContent("验证码：123456");
        message.setCustid("example-1");
        StringBuffer returnValue = new StringBuffer();
        // 0 means the gateway accepted the message. returnValue is filled with mobile, custid and
        // msgid in that order.
        int result = smsSendConn.singleSend(message, returnValue);
        System.out.println("singleSend: " + result + ", mobile,custid,msgid: " + returnValue);
        System.out.println("balance after: " + smsSendConn.getBalance(userid));

        List<RPT> rpts = new ArrayList<RPT>();
        result = smsSendConn.getRpt(userid, 10, rpts);
        // An empty report list prints nothing here, whereas getMo below always prints the count.
        for (RPT rpt : rpts) {
            System.out.println("getRpt: " + result + ", report: " + rpt.getErrdesc());
        }
        List<MO> mos = new ArrayList<MO>();
        result = smsSendConn.getMo(userid, 10, mos);
        System.out.println("getMo: " + result + ", uplink messages: " + mos.size());
        for (MO mo : mos) {
            System.out.println("uplink: " + mo.getContent());
        }
        // Stops the account check thread. A later setAccountInfo starts it again.
        ConfigManager.stop();
    }
}
