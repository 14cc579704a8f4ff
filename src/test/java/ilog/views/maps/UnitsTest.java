package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void unitsConvertAndRegisteredOnesAreFoundByAbbreviation() {
        assertEquals(1609.344, IlvLinearUnit.MI.toMeters(1), 1e-9);
        assertEquals(2.5, IlvLinearUnit.KILOMETER.fromMeters(2500), 1e-12);
        assertEquals(Math.PI / 2, IlvAngularUnit.DEGREE.toKernel(90), 1e-15);
        assertEquals(100, IlvAngularUnit.GRAD.fromKernel(Math.PI / 2), 1e-12);
        assertSame(IlvLinearUnit.KILOMETER, IlvUnit.GetRegisteredUnit(IlvLinearUnit.KILOMETER.getAbbreviation()));
        assertNull(IlvUnit.GetRegisteredUnit("no such unit"));
    }
}
