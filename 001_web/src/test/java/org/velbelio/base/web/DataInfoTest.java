/*
 * Each test loads one application's catalogue by name and checks it through DataInfoUtils, loading
 * afresh after writes to see what reached the database. The registry comes from
 * DataInfoFilter.applications. The last test shows updateDataInfo writing nothing while the bean
 * matches what it loaded, and the whole row once it differs.
 */
package org.velbelio.base.web;

import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.velbelio.base.web.datainfo.bean.ApplicationsBean;
import org.velbelio.base.web.datainfo.bean.DataInfoBean;
import org.velbelio.base.web.datainfo.bean.DataInfoRow;
import org.velbelio.base.web.datainfo.filter.DataInfoFilter;
import org.velbelio.base.web.datainfo.util.DataInfoUtils;

/** The applications registry and the data catalogue of application Alpha. */
public class DataInfoTest {

    @BeforeClass
    public static void rows() {
        // Rows 101 and 102 have appid 1 (Alpha), 103 appid 2, so Alpha holds two items; rate's
        // metadata carries spaces, a pair without '=' and a value holding '='.
        TestDatabase.sql("insert into datainfo (id, appid, name, title, logyaxis, metadata) values (101, 1, 'rate', 'Rate', 'Y', ' run = 12;mode=fast;broken; path=a=b')",
                "insert into datainfo (id, appid, name, logyaxis) values (102, 1, 'temperature', 'N')",
                "insert into datainfo (id, appid, name, logyaxis) values (103, 2, 'voltage', 'N')");
    }

    static DataInfoBean load(String application) {
        DataInfoBean bean = new DataInfoBean();
        bean.setLoadData(application);
        return bean;
    }

    /**
     * Sorting keeps the comparisons independent of the order rows come back in.
     */
    static List<String> names(List<?> rows) {
        return rows.stream().map(row -> ((DataInfoRow) row).getName()).sorted().collect(Collectors.toList());
    }

    @Test
    public void applicationsRegistry() {
        ApplicationsBean applications = DataInfoFilter.applications();
        assertTrue(applications.isValidApplication("Alpha"));
        // Names match case-sensitively.
        assertFalse(applications.isValidApplication("alpha"));
        assertEquals(2, applications.getApplicationRow("Beta").getId());
        assertEquals("Gamma", applications.getApplicationRow(3).getName());
        // An unknown id gives null rather than throwing.
        assertNull(applications.getApplicationRow(99));
    }

    @Test
    public void catalogueOfAnApplication() {
        DataInfoBean bean = load("Alpha");
        assertEquals(2, DataInfoUtils.dataCount(bean));
        assertEquals(List.of("rate", "temperature"), names(DataInfoUtils.dataList(bean, "", null)));
        // The second argument filters by name: "temp" keeps only temperature, "" keeps both.
        assertEquals(List.of("temperature"), names(DataInfoUtils.dataList(bean, "temp", null)));
        // The third argument is a row predicate; only rate was stored with logyaxis 'Y'.
        assertEquals(List.of("rate"), names(DataInfoUtils.dataList(bean, "", DataInfoRow::getLogYaxis)));

        DataInfoUtils.createData(bean, "pressure");
        DataInfoUtils.setDataTitle(bean, "pressure", "Pressure");
        DataInfoUtils.setDataIsYaxisLog(bean, "pressure", true);
        DataInfoUtils.setDataMetadata(bean, "pressure", "unit=hPa");
        // The setters change the bean only; this call stores pressure, as the fresh load shows.
        DataInfoUtils.updateDataInfo(bean, "pressure");
        DataInfoBean reloaded = load("Alpha");
        assertEquals("Pressure", DataInfoUtils.dataTitle(reloaded, "pressure"));
        assertTrue(DataInfoUtils.dataIsYaxisLog(reloaded, "pressure"));
        assertEquals("hPa", DataInfoUtils.getDataMetadata(reloaded, "pressure", "unit"));

        DataInfoUtils.removeData(reloaded, "pressure");
        assertFalse(DataInfoUtils.containsData(reloaded, "pressure"));
        // removeData deletes from the database too, with no updateDataInfo call.
        assertFalse(DataInfoUtils.containsData(load("Alpha"), "pressure"));
    }

    @Test
    public void metadataPairsAreTrimmedAndPairsWithoutEqualsSkipped() {
        DataInfoBean bean = load("Alpha");
        assertEquals("12", DataInfoUtils.getDataMetadata(bean, "rate", "run"));
        assertEquals("fast", DataInfoUtils.getDataMetadata(bean, "rate", "mode"));
        // " run = 12" gives 12 after trimming; path=a=b splits at the first '=' only; broken has
        // no '=' and so no entry.
        assertEquals("a=b", DataInfoUtils.getDataMetadata(bean, "rate", "path"));
        assertNull(DataInfoUtils.getDataMetadata(bean, "rate", "broken"));
    }

    @Test
    public void onlyChangedRowsAreWritten() {
        DataInfoBean bean = load("Alpha");
        TestDatabase.sql("update datainfo set path = 'outside' where id = 102");
        DataInfoUtils.setDataTitle(bean, "temperature", "");
        DataInfoUtils.updateDataInfo(bean, "temperature");
        // title was never set on 102 and "" counts as no change, so nothing is written and the
        // outside path survives.
        assertEquals("outside", TestDatabase.query("select path from datainfo where id = 102"));

        DataInfoUtils.setDataTitle(bean, "temperature", "Temperature");
        DataInfoUtils.updateDataInfo(bean, "temperature");
        assertEquals("Temperature", TestDatabase.query("select title from datainfo where id = 102"));
        // Once the title differs the whole row is written from the bean, resetting path to the
        // null it had at load.
        assertNull(TestDatabase.query("select path from datainfo where id = 102"));

        TestDatabase.sql("update datainfo set title = 'outside' where id = 102");
        DataInfoUtils.updateDataInfo(bean, "temperature");
        // Nothing changed since the last write, so the outside title stays.
        assertEquals("outside", TestDatabase.query("select title from datainfo where id = 102"));
    }
}
