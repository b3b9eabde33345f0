/*
 * Covers the jobs backed by the host's store. One scenario seeds and reads parameter config,
 * source-code records, filtered rows and privacy flags, and two direct tests drive
 * NL2FilterService and N2aParamConfig without a scenario. Scenario results are fetched by call
 * name and cast to the type each call returns. A call that throws leaves its exception as the
 * result, which is why some checks use instanceof on exception types.
 */
package kd.ai.gai.core.nl2filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.SourceCodeInfo;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.runner.ScenarioRunner;

/**
 * The jobs on the host's store (examples/store-jobs.json): parameter config, source-code records,
 * the natural-language filter and privacy records, each seeded and read back through the module.
 */
class StoreJobsTest {

    @Test
    void storeJobsScenario() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/store-jobs.json");

        assertEquals("2000", r.result("tagOverridesValue"));
        assertEquals("v1", r.result("valueWhenNoTag"));
        assertEquals("fallback", r.result("absentName"));
        assertEquals(50, ((JSONObject) r.result("readAppConfig")).getIntValue("maxRows"));

        // Saving the same source code a second time is refused with a KDBizException.
        assertTrue(r.result("saveSourceCodeAgain") instanceof KDBizException);
        assertEquals("SRC-001", ((SourceCodeInfo) r.result("sourceCode")).getName());
        Map<?, ?> codes = (Map<?, ?>) r.result("sourceCodes");
        assertEquals(1, codes.size());
        // sourceCodes is keyed by Long ids, so the lookup must use 5001L; an int literal would box
        // to Integer and find nothing.
        assertEquals("AGENT", ((SourceCodeInfo) codes.get(5001L)).getBizType());

        DynamicObject[] rows = (DynamicObject[]) r.result("filteredRows");
        assertEquals(1, rows.length);
        // The filter matches exactly one row, a not-agreed row whose user has id 100001.
        assertFalse(rows[0].getBoolean("isagree"));
        assertEquals(100001L, rows[0].getDynamicObject("user").getPkValue());
        // Filtering on a field the entity does not have fails with a KDException.
        assertTrue(r.result("unknownField") instanceof KDException);

        assertEquals(Boolean.TRUE, r.result("tenantAgreed"));
        assertEquals(Boolean.FALSE, r.result("otherTenantAgreed"));
        assertEquals(Boolean.FALSE, r.result("userWithdrew"));
        assertEquals(Boolean.TRUE, r.result("userAgreed"));
    }

    @Test
    void filterTextWithoutArrayOrWithBadDateIsRefused() {
        NL2FilterService service = new NL2FilterService();
        // An empty filter text parses to null, not to a Filter.
        assertNull(service.parseFilter("gai_user_agreement", ""));
        KDBizException noArray = assertThrows(KDBizException.class,
                () -> service.parseFilter("gai_user_agreement", "] no array ["));
        assertEquals(NL2FilterService.JSON_FORMAT_ERROR.getCode(), noArray.getErrorCode().getCode());

        // Parsing accepts a date field compared with a non-date value; the failure only shows when
        // queryData runs the filter.
        Filter badDate = service.parseFilter("gai_user_agreement",
                "[{\"property\":\"agreetime\",\"operator\":\">\",\"value\":\"yesterday\"}]");
        assertThrows(KDBizException.class, () -> service.queryData("gai_user_agreement", "isagree", badDate, "false"));
    }

    @Test
    void appConfigThatIsNotBase64JsonReadsEmpty() {
        // The saved value is not Base64 JSON, so the parsed app-config map is empty, yet
        // getAppConfig still returns the raw stored string unchanged.
        N2aParamConfig.save("vip_knowledge_config", "not base64 at all");
        assertTrue(N2aParamConfig.getAppConfigInfo().isEmpty());
        assertEquals("not base64 at all", N2aParamConfig.getAppConfig("vip_knowledge_config"));
    }
}
