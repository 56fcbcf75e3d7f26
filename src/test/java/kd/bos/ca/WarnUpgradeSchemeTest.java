/*
 * Tests three certificate pieces: the early-warning receiver that turns certificates into the ids
 * of their linked users, the permission upgrade run after SQL, and SignScheme's conversion of its
 * operation text and sign-field JSON. Every test starts from reset().
 */
package kd.bos.ca;

import static kd.bos.ca.example.SecurityExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ca.upgrade.CaPermissionUpgradeServiceImpl;
import kd.bos.ca.warn.CredentialsEarlyWarnReceiver;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 证书预警接收人、权限升级、签名方案数据
 */
class WarnUpgradeSchemeTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * Runs the permission upgrade with fixed version, id, app and SQL file arguments.
     */
    private static UpgradeResult upgrade() {
        return new CaPermissionUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "ca.sql");
    }

    @Test
    void warnsEachLinkedUserOnce() {
        // Each pair is a certificate number suffix and a user id. Id 0 means no link, so
        // certificate 4 has none, while user 11 is linked to two certificates.
        for (long[] link : new long[][] {{1, 11}, {2, 11}, {3, 12}, {4, 0}}) {
            Object cert = save(CERT, "number", "SN" + link[0]).getPkValue();
            if (link[1] > 0) {
                save(RELATION, "certid", cert, "userid", link[1]);
            }
        }
        // A link to certificate id 999, which none of the saved certificates has, so user 13 must
        // not be warned.
        save(RELATION, "certid", 999L, "userid", 13L);
        CredentialsEarlyWarnReceiver receiver = new CredentialsEarlyWarnReceiver();
        // User 11 appears once despite two certificates. An empty certificate array yields an
        // empty list.
        assertEquals(List.of(11L, 12L), receiver.getReceiverIds(new EarlyWarnContext(), ORM.query(CERT).toArray(new DynamicObject[0])));
        assertEquals(List.of(), receiver.getReceiverIds(new EarlyWarnContext(), new DynamicObject[0]));
    }

    @Test
    void upgradesPermissionsOfEachForm() {
        assertTrue(upgrade().isSuccess());
        // Each permission call is reduced to its distinct "row[0]>row[2]" pairs and its row count.
        // Three calls are expected in this order, with 4, 5 and 3 rows.
        assertEquals(List.of("bd_usercredentials>bd_usercredentials x4", "ca_schemes>ca_schemes x5",
            "ca_config_provider>ca_config_provider x3"), PermissionServiceHelper.getCalls().stream()
                .map(rows -> rows.stream().map(row -> row[0] + ">" + row[2]).distinct().collect(Collectors.joining())
                    + " x" + rows.size()).collect(Collectors.toList()));
    }

    @Test
    void upgradeReportsFailure() {
        PermissionServiceHelper.setFailure(new IllegalStateException("权限服务不可用"));
        try {
            UpgradeResult result = upgrade();
            assertFalse(result.isSuccess());
            assertEquals("权限服务不可用", result.getErrorInfo());
        } finally {
            // Clearing the failure in finally keeps the permission service working for later
            // tests, even if an assertion fails.
            PermissionServiceHelper.setFailure(null);
        }
    }

    @Test
    void schemeKeepsOperationsAsJsonAndDescribesFields() {
        // The comma list "submit, audit" is trimmed into OpCode JSON, and the field description
        // joins the field ids with commas.
        SignScheme scheme = new SignScheme(BILL, "演示单据", 100L, "[{\"Id\":\"billno\"},{\"Id\":\"amount\"}]", "submit, audit", "audit");
        assertEquals("[{\"OpCode\":\"submit\"},{\"OpCode\":\"audit\"}]", scheme.getSignOperate());
        assertEquals("billno,amount", scheme.getSignFieldDesc());
        // A blank sign field gives an empty description, and operations may also be given as a
        // list of maps.
        scheme = new SignScheme(BILL, "演示单据", 100L, " ", List.of(Map.of("OpCode", "save")), "audit");
        assertEquals("[{\"OpCode\":\"save\"}]", scheme.getSignOperate());
        assertEquals("", scheme.getSignFieldDesc());
    }
}
