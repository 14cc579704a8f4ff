package ilog.views.maps.filters;

import static org.junit.Assert.assertEquals;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.datasource.IlvHierarchicalDataSource.CriterionFilter;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplitFiltersTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static IlvMapFeature city(String name, int population, double area) {
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "NAME", "POP", "AREA" },
            new Class[] { IlvStringAttribute.class, IlvIntegerAttribute.class, IlvDoubleAttribute.class },
            new boolean[] { true, true, true });
        IlvMapFeature feature = new IlvMapFeature();
        feature.setAttributeInfo(info);
        feature.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
            new IlvStringAttribute(name), new IlvIntegerAttribute(population), new IlvDoubleAttribute(area) }));
        return feature;
    }

    /** The group each feature falls in, or null when the filter leaves it out. */
    static String groups(CriterionFilter filter, IlvMapFeature[] features) {
        ArrayList groups = new ArrayList();
        for (int i = 0; i < features.length; i++) {
            groups.add(filter.getValue(features[i]));
        }
        return groups.toString();
    }

    /**
     * Four cities split by name (case-insensitively), by a whole number and a
     * decimal number compared as numbers (2,100,000 > 500,000 though "2100000"
     * sorts below "500000"), by text, and exploded into one group a name.
     */
    @Test
    public void filtersGroupFeaturesByAttribute() {
        IlvMapFeature[] cities = {
            city("Paris", 2100000, 105.4), city("Lyon", 520000, 47.9),
            city("PARIS", 30, 1.0), city("Nice", 340000, 71.9)
        };
        assertEquals("[NAME = paris, NAME <> paris, NAME = paris, NAME <> paris]",
            groups(new IlvSplitEqualsFilter("NAME", "Paris", IlvSplitFeatureFilter.RESULT_BOTH), cities));
        assertEquals("[POP > 500000, POP > 500000, POP <= 500000, POP <= 500000]",
            groups(new IlvSplitGreaterThanFilter("POP", "500000", IlvSplitFeatureFilter.RESULT_BOTH), cities));
        assertEquals("[AREA > 50, null, null, AREA > 50]",
            groups(new IlvSplitGreaterThanFilter("AREA", "50", IlvSplitFeatureFilter.RESULT_OK), cities));
        assertEquals("[null, null, POP < 520000, POP < 520000]",
            groups(new IlvSplitGreaterOrEqualFilter("POP", "520000", IlvSplitFeatureFilter.RESULT_NOK), cities));
        assertEquals("[NAME contains ar, NAME does not contain ar, NAME contains ar, NAME does not contain ar]",
            groups(new IlvSplitContainsFilter("NAME", "AR", IlvSplitFeatureFilter.RESULT_BOTH), cities));
        assertEquals("[NAME = Paris, NAME = Lyon, NAME = PARIS, NAME = Nice]",
            groups(new IlvExplodeFilter("NAME", "name"), cities));
        // a number is matched as text against a numeric reference
        assertEquals("[null, POP starts with 52, null, null]",
            groups(new IlvSplitStartsFilter("POP", "52", IlvSplitFeatureFilter.RESULT_OK), cities));
        assertEquals("[null, null, null, AREA contains 1.9]",
            groups(new IlvSplitContainsFilter("AREA", "1.9", IlvSplitFeatureFilter.RESULT_OK), cities));
        assertEquals("[null, POP ends with 20000, null, null]",
            groups(new IlvSplitEndsFilter("POP", "20000", IlvSplitFeatureFilter.RESULT_OK), cities));
    }
}
