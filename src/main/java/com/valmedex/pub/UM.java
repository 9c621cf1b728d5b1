package com.valmedex.pub;

import com.valmedex.util.Locales;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * An UM represents a unit of measurement like meter, second, bit, ampere,
 * bit/s, m/s^2, MeV, etc.<br>
 * UMClass represents one of distance, mass, pure, etc., fundamental
 * unit-of-measurement classes.
 * </p>
 * <p>
 * An Value-UM pairs a value to its unit of measurement.
 * </p>
 */
public interface UM extends Comparable
{
    // Fundamental

    Fundamental m   = Fundamental.makeEOE("m:meter", UMClass.distance);
    Fundamental s   = Fundamental.makeEOE("s:second", UMClass.time);
    Fundamental kg  = Fundamental.makeEOE("kg:kilogram", UMClass.mass);
    Fundamental A   = Fundamental.makeEOE("A:ampere", UMClass.current);
    Fundamental K   = Fundamental.makeEOE("K:kelvin", UMClass.temperature);
    Fundamental mol = Fundamental.makeEOE("mol:mole", UMClass.substance);
    Fundamental cd  = Fundamental.makeEOE("cd:candela", UMClass.lightIntensity);
    Fundamental b   = Fundamental.makeEOE("b:bit", UMClass.information);

    // pure (dimensionless) UM
    UM          pure       = Derived.makePure();

    // simple (just multiple) fundamental UMs
    Multiple    mm         = (Multiple) Derived.makeEOE("mm:millimeter", "1e-3 m");
    Multiple    cm         = (Multiple) Derived.makeEOE("cm:centimeter", "1e-2 m");
    Multiple    km         = (Multiple) Derived.makeEOE("km:kilometer", "1e3 m");
    UM          ua         = Derived.makeEOE("ua:astronomical unit", "1.49597870691e8 km");
    Multiple    ly         = (Multiple) Derived.makeEOE("ly:light year", "9.460528405e15 m");
    UM          parsec     = Derived.makeEOE("parsec", "3.261631 ly");
    Multiple    ms         = (Multiple) Derived.makeEOE("ms:millisecond", "1e-3 s");
    Multiple    min        = (Multiple) Derived.makeEOE("min:minute", "60 s");
    Multiple    h          = (Multiple) Derived.makeEOE("h:hour", "60 min");
    Multiple    d          = (Multiple) Derived.makeEOE("d:day", "24 h");
    Multiple    y          =
            (Multiple) Derived.makeEOE("y:year", "31556925.9747 s");
    Multiple    ng         = (Multiple) Derived.makeEOE("ng:nanogram", "1e-12 kg");
    Multiple    mcg        = (Multiple) Derived.makeEOE("\u03bcg:microgram", "1e-9 kg");
    Multiple    mg         = (Multiple) Derived.makeEOE("mg:milligram", "1e-6 kg");
    Multiple    g          = (Multiple) Derived.makeEOE("g:gram", "1e-3 kg");
    Multiple    t          = (Multiple) Derived.makeEOE("t:ton", "1e3 kg");
    Multiple    mcA        = (Multiple) Derived.makeEOE("\u03bcA:microampere", "1e-6 A");
    Multiple    mA         = (Multiple) Derived.makeEOE("mA:milliampere", "1e-3 A");
    SimpleUM    degreeCelsius    = (Multiple) Derived.makeEOE("\u00b0C:degree Celsius", "273.15 + K");
    SimpleUM    degreeFahrenheit = (Multiple) Derived.makeEOE("\u00b0F:degree Fahrenheit",
            "255.37222222222198 + 0.5555555555555556 K");

    // complex derived UMs
    UM          mm2        = Derived.makeEOE("mm\u00b2:square millimeter", "mm*mm", "area");
    UM          cm2        = Derived.makeEOE("cm\u00b2:square centimeter", "cm*cm");
    UM          m2         = Derived.makeEOE("m\u00b2:square meter", "m*m");
    UM          km2        = Derived.makeEOE("km\u00b2:square kilometer", "km*km");
    UM          m3         = Derived.makeEOE("m\u00b3:cubic meter", "m*m*m", "volume");
    UM          cm3        = Derived.makeEOE("cm\u00b3:cubic centimeter", "cm*cm*cm");
    UM          l          = Derived.makeEOE("l:liter", "1e-3 m\u00b3");
    UM          N          = Derived.makeEOE("N:newton", "kg*m/s*s", "force");
    UM          J          = Derived.makeEOE("J:joule", "N*m", "energy");
    UM          C          = Derived.makeEOE("C:coulomb", "A*s", "charge");
    UM          W          = Derived.makeEOE("W:watt", "J/s", "power");
    UM          V          = Derived.makeEOE("V:volt", "W/A", "electric potential");
    UM          Wb         = Derived.makeEOE("Wb:weber", "V*s", "magnetic flux");
    UM          T          = Derived.makeEOE("T:tesla", "Wb/m\u00b2", "magnetic flux density");
    UM          Hz         = Derived.makeEOE("Hz:herz", "/s", "frequency");
    UM          Pa         = Derived.makeEOE("Pa:pascal", "N/m\u00b2", "pressure");
    UM          F          = Derived.makeEOE("F:farad", "C/V", "electric capacitance");
    UM          ohm        = Derived.makeEOE("\u03a9:ohm", "V/A", "electric resistance");
    UM          S          = Derived.makeEOE("S:siemens", "A/V", "electric conductance");
    UM          H          = Derived.makeEOE("H:henry", "Wb/A", "inductance");
    UM          rad        = Derived.makeEOE("rad:radian", "m/m");                   // angle
    UM          sr         = Derived.makeEOE("sr:steradian", "m*m/m*m");             // solid
                                                                                     // angle
    UM          lm         = Derived.makeEOE("lm:lumen", "cd*sr", "luminous flux");
    UM          lx         = Derived.makeEOE("lx:lux", "lm/m\u00b2", "illuminance");
    UM          Bq         = Derived.makeEOE("Bq:becquerel", "/s", "activity");
    UM          Gy         =
            Derived.makeEOE("Gy:gray", "J/kg", "absorbed dose");              // radiation
    UM          kat        = Derived.makeEOE("kat:katal", "mol/s", "catalytic activity");
    UM          eV         = Derived.makeEOE("eV:electronvolt", "160.2176462e-21 J"); // energy
    UM          keV        = Derived.makeEOE("keV:kilo electronvolt", "1e3 eV");
    UM          MeV        = Derived.makeEOE("MeV:mega electronvolt", "1e6 eV");
    UM          GeV        = Derived.makeEOE("GeV:giga electronvolt", "1e9 eV");
    UM          kHz        = Derived.makeEOE("kHz:kiloherz", "1e3 Hz");
    UM          MHz        = Derived.makeEOE("MHz:megaherz", "1e6 Hz");
    UM          GHz        = Derived.makeEOE("GHz:gigaherz", "1e9 Hz");
    UM          pPa        = Derived.makeEOE("pPa:picopascal", "1e-12 Pa");
    UM          mcPa       = Derived.makeEOE("\u03bcPa:micropascal", "1e-6 Pa");
    UM          mPa        = Derived.makeEOE("mPa:millipascal", "1e-3 Pa");
    UM          kPa        = Derived.makeEOE("kPa:kilopascal", "1e3 Pa");
    UM          MPa        = Derived.makeEOE("MPa:megapascal", "1e6 Pa");
    UM          pW         = Derived.makeEOE("pW:picowatt", "1e-12 W");
    UM          mcW        = Derived.makeEOE("\u03bcW:microwatt", "1e-6 W");
    UM          mW         = Derived.makeEOE("mW:milliwatt", "1e-3 W");          // in
                                                                                     // telecommunications
    UM          kW         = Derived.makeEOE("kW:kilowatt", "1e3 W");
    UM          MW         = Derived.makeEOE("MW:megawatt", "1e6 W");
    UM          GW         = Derived.makeEOE("GW:gigawatt", "1e9 W");
    UM          Ah         = Derived.makeEOE("Ah:ampere hour", "A*h");
    UM          mAh        = Derived.makeEOE("mAh:milliampere hour", "1e-3 A*h");
    UM          hp         = Derived.makeEOE("hp:horse power", "745.6999 W");
    UM          mT         = Derived.makeEOE("mT:millitesla", "1e-3 T");
    UM          gn         = Derived.makeEOE("gn:acceleration of gravity", "9.80665 m/s*s");
    UM          percent    = Derived.makeEOE("%:percent", "0.01");
    UM          ppm        = Derived.makeEOE("ppm:parts per million", "0.000001");

    // CGS system
    UM          cal        = Derived.makeEOE("cal:calorie", "4.1868 J");
    UM          kcal       = Derived.makeEOE("kcal:kilocalorie", "1e3 cal");
    UM          darcy      = Derived.makeEOE("darcy", "0.98692e-12 m\u00b2");
    UM          D          = Derived.makeEOE("D:debye", "3.33564e-30 C*m");
    UM          dyn        = Derived.makeEOE("dyn:dyne", "1e-5 N");                     // force
    UM          emu        =
            Derived.makeEOE("emu", "0.001 A*m\u00b2", "magnetic dipole moment");
    UM          erg        = Derived.makeEOE("erg", "1e-7 J");                        // energy
    UM          Fr         = Derived.makeEOE("Fr:static", "3.3356e-10 C");            // charge
    UM          Gal        =
            Derived.makeEOE("Gal:galileo", "0.01 m/s*s", "acceleration");     // acceleration
    UM          G          = Derived.makeEOE("G:gauss", "1e-4 T");                    // magnetic
                                                                                     // flux
                                                                                     // density
    UM          Lb         = Derived.makeEOE("Lb:lambert", "3183.099 cd/m\u00b2");       // luminance
    UM          langley    = Derived.makeEOE("langley", "41.84e3 J/m\u00b2");            // energy/surface
                                                                                     // area
    UM          li         = Derived.makeEOE("li:line", "1e-8 Wb");                   // magnetic
                                                                                     // flux
    UM          Mx         = Derived.makeEOE("Mx:maxwell", "1e-8 Wb");                // magnetic
                                                                                     // flux
    // non SI compatible
    UM          bar        = Derived.makeEOE("bar", "100e3 Pa");                      // pressure
    UM          mbar       = Derived.makeEOE("mbar:millibar", "100 Pa");              // pressure

    // angles
    UM          degree     = Derived.makeEOE("\u00b0:degree", "0.017453293 rad");
    UM          arcminute  = Derived.makeEOE("':arcminute", "0.016666666666666666 \u00b0");
    UM          arcsecond  = Derived.makeEOE("\":arcsecond", "0.016666666666666666 '");

    // rotation
    UM          round      = Derived.makeEOE("round", "6.283185307179586 rad");       // 2pi
                                                                                     // radians
                                                                                     // =
                                                                                     // 360
                                                                                     // degrees
    UM          rpm        =
            Derived.makeEOE("rpm:rounds per minute", "round/min");     // frequency

    // non SI US and UK UM system
    UM          in         = Derived.makeEOE("in:inch", "2.54 cm");
    UM          ft         = Derived.makeEOE("ft:foot", "12 in");
    UM          yd         = Derived.makeEOE("yd:yard", "3 ft");
    UM          mi         = Derived.makeEOE("mi:mile", "1609.344 m");
    UM          mph        = Derived.makeEOE("mph:mile per hour", "mi/h");
    UM          gal        = Derived.makeEOE("gal:gallon", "3.785411784 l");          // liquid
                                                                                     // volume
                                                                                     // (US
                                                                                     // liquid
                                                                                     // gallon)
    UM          gal2       = Derived.makeEOE("gal2:gallon (dry)", "4.404884 l");      // dry
                                                                                     // volume
                                                                                     // gallon
                                                                                     // US
                                                                                     // dry
                                                                                     // gallon
    UM          gal3       =
            Derived.makeEOE("gal3:imperial gallon", "4.54609 l");      // UK gallon
    UM          inHg       =
            Derived.makeEOE("inHg:inch of mercury", "3.38638e3 Pa");   // pressure
    // digital
    UM          nibble     = Derived.makeEOE("nibble", "4 b");
    UM          kb         = Derived.makeEOE("kb:kilobit", "1024 b");
    UM          Mb         = Derived.makeEOE("Mb:megabit", "1024 kb");
    UM          B          = Derived.makeEOE("B:byte", "8 b");
    UM          kB         = Derived.makeEOE("kB:kilobyte", "1024 B");
    UM          MB         = Derived.makeEOE("MB:megabyte", "1024 kB");
    UM          TB         = Derived.makeEOE("TB:terabyte", "1048576 MB");
    UM          bps        = Derived.makeEOE("bps:bit per second", "b/s");

    // Logarithmic
    DeciBell    dB         =
            DeciBell.makeEOE("dB:sound decibel", Derived.makeEOE("1 pW/m\u00b2")); // power->log
    DeciBell    dBp        =
            DeciBell.makeEOE("dBp:db (re 20\u03bcPa)", Derived.makeEOE("20 \u03bcPa"), 0.05);   // pressure->log
    DeciBell    dBm        =
            DeciBell.makeEOE("dB m:dB (re 1mW)", Derived.makeEOE("1 mW")); // power->log
    DeciBell    dBW        =
            DeciBell.makeEOE("dB W:db (re 1W)", Derived.makeEOE("1 W")); // power->log
    DeciBell    dBrn       =
            DeciBell.makeEOE("dB rn:db (re 1pW)", Derived.makeEOE("1 pW")); // power->log

    /**
     * @return the UM name, like 'meter', 'kilowatt' or 'hour'
     */
    String getName();

    String getSymbol();

    /**
     * toString is equivalent to getSymbol
     *
     * @return the symbol that identifies the UoM
     */
    @Override
    String toString();

    /**
     * Two UM are added compatibly if both belong to the same dimension class:
     * a distance UM (meter) to the other one (km); time (min) to time (day); Hz
     * to Hz; but it's not possible to add meter to seconds, kilometer per hour
     * to kilogram or Joule to meter.
     *
     * @param other the other UM to check if it can be added to this one
     * @return 'true' if the other Um can added to this one, 'false' otherwise
     */
    boolean canBeAddedTo(UM other);

    /**
     * converts from a value in another UM
     * @return this UM value with same magnitude value as the other UM one
     * @throws ConversionException exception if the UM cannot be converted in this one,
     *         for example you can't convert Farenheit in meter or km in C.
     */
    double convertFrom(double v, UM um) throws ConversionException;

    /**
     * @return the dimension of this UM, like distance, time or force
     */
    Dimension getDimension();

    /**
     * set this uM as the default uM for its dimension
     */
    void setAsDefault();

    String getDefinition();

    /**
     * abstract class supporting UMs addition; when multiplied or divided a new
     * derived UM is created
     */
    public abstract static class Base implements UM
    {
        final private static TreeMap<String, UM> nameToUMMap = new TreeMap();
        final private static TreeMap<String, UM> symbolToUMMap = new TreeMap();

        protected static void addToNameMap(UM um) throws UMException
        {
            String name = um.getName();
            String symbol = um.getSymbol();
            if(name.startsWith("["))
                return;
            Dimension dim = um.getDimension();
            synchronized(nameToUMMap)
            {
                if(nameToUMMap.containsKey(name))
                    throw new UMException(name + " is already an UM name");
                if(symbolToUMMap.containsKey(symbol))
                    throw new UMException(symbol + " is already an UM symbol");
                if(!symbol.equals(name))
                {
                    if(nameToUMMap.containsKey(symbol))
                        throw new UMException(symbol + " is already an UM name");
                    if(symbolToUMMap.containsKey(name))
                        throw new UMException(name + " is already an UM symbol");
                }
                nameToUMMap.put(name, um);
                symbolToUMMap.put(symbol, um);
                dim.addUM(um);
                if(dim.getDefaultUM() == null)
                    dim.setDefaultUM(um);
            }
        }

        public static UM forNameOrSymbol(String nameOrSymbol) throws UMException
        {
            try
            {
                return forName(nameOrSymbol);
            }
            catch(UMException e)
            {
                return forSymbol(nameOrSymbol);
            }
        }

        public static UM forName(String umName) throws UMException
        {
            UM touch = pure; // the symbols register when UM initialises
            UM toRet;
            synchronized(nameToUMMap)
            {
                toRet = nameToUMMap.get(umName);
                if(toRet == null)
                    throw new UMException(umName + " is not an UM name");
            }
            return toRet;
        }

        public static UM forNameNoE(String umName)
        {
            UM touch = pure; // the symbols register when UM initialises
            UM um;
            synchronized(nameToUMMap)
            {
                um = nameToUMMap.get(umName);
            }
            return um;
        }

        public static UM forSymbol(String umSymbol) throws UMException
        {
            UM touch = pure; // the symbols register when UM initialises
            UM toRet;
            synchronized(nameToUMMap)
            {
                toRet = symbolToUMMap.get(umSymbol);
                if(toRet == null)
                    throw new UMException(umSymbol + " is not an UM symbol");
            }
            return toRet;
        }

        public static UM forSymbolOrMakeDerived(String umSymbolOrDerivedDefinition)
                throws UMException
        {
            UM touch = pure; // the symbols register when UM initialises
            UM toRet;
            synchronized(nameToUMMap)
            {
                toRet = symbolToUMMap.get(umSymbolOrDerivedDefinition);
            }
            if(toRet == null)
                toRet = UM.Derived.make(umSymbolOrDerivedDefinition);
            return toRet;
        }

        public static UM forSymbolNoE(String umSymbol)
        {
            UM touch = pure; // the symbols register when UM initialises
            UM um;
            synchronized(nameToUMMap)
            {
                um = symbolToUMMap.get(umSymbol);
            }
            return um;
        }

        public static List<UM> getUMs()
        {
            UM touch = pure; // the symbols register when UM initialises
            return new ArrayList(symbolToUMMap.values());
        }

        final private Dimension dimension;
        final private String name, symbol;

        public Base(String name, Dimension dimension)
        {
            if(name != null)
            {
                int colonIndex = name.indexOf(':');
                if(colonIndex >= 0)
                {
                    this.symbol = name.substring(0, colonIndex).trim();
                    this.name = name.substring(colonIndex + 1).trim();
                }
                else
                {
                    this.name = name.trim();
                    symbol = name.trim();
                }
            }
            else
                this.name = this.symbol = null;
            this.dimension = dimension;
        }

        /**
         * @return the UM name, like 'meter', 'kilowatt' or 'hour'
         */
        @Override
        public String getName()
        {
            return name;
        }

        /**
         * @return the symbol that identifies the UoM
         */
        @Override
        public String getSymbol()
        {
            return symbol;
        }

        /**
         * toString is equivalent to getSymbol
         *
         * @return the symbol that identifies the UoM
         */
        @Override
        final public String toString()
        {
            return getSymbol();
        }

        @Override
        public Dimension getDimension()
        {
            return dimension;
        }

        @Override
        public boolean canBeAddedTo(UM other)
        {
            return dimension.equals(other.getDimension());
        }

        abstract public double getMultiplier();

        @Override
        public void setAsDefault()
        {
            getDimension().setDefaultUM(this);
        }
    }

    abstract public static class Linear extends Base implements LinearUM
    {
        public Linear(String name, Dimension dim)
        {
            super(name, dim);
        }

        @Override
        public UM multiplyBy(UM other) throws UMException
        {
            if(other instanceof LinearUM)
            {
                LinearUM linear = (LinearUM) other;
                double multiplier = getMultiplier();
                List<Fundamental> multiplierUMs = getMultipliers();
                List<Fundamental> dividerUMs = getDividers();
                multiplier *= linear.getMultiplier();
                multiplierUMs.addAll(linear.getMultipliers());
                dividerUMs.addAll(linear.getDividers());
                return UM.Derived.make(multiplyNames(getSymbol(), other.getSymbol()), multiplierUMs,
                        dividerUMs, multiplier, 0, true);
            }
            throw new UMException(this + " can only be multiplied by a linear UM");
        }

        @Override
        public UM divideBy(UM other) throws UMException
        {
            if(other instanceof LinearUM)
            {
                LinearUM linear = (LinearUM) other;
                double multiplier = getMultiplier();
                List<Fundamental> multiplierUMs = getMultipliers();
                List<Fundamental> dividerUMs = getDividers();
                multiplier /= linear.getMultiplier();
                multiplierUMs.addAll(linear.getDividers());
                dividerUMs.addAll(linear.getMultipliers());
                return UM.Derived.make(divideNames(getSymbol(), other.getSymbol()), multiplierUMs,
                        dividerUMs, multiplier, 0, true);
            }
            throw new UMException(this + " can only be divided by a linear UM");
        }

        protected static String multiplyNames(String name1, String name2)
        {
            String[] ar1 = name1.split("/", 2);
            String[] ar2 = name2.split("/", 2);
            String up = ar1[0] + "*" + ar2[0];
            if(up.charAt(0) == '*')
                up = up.substring(1);
            if(up.endsWith("*"))
                up = up.substring(0, up.length() - 1);
            String down = (ar1.length > 1 ? ar1[1] + "*" : "") + (ar2.length > 1 ? ar2[1] + "*" : "");
            if(down.startsWith("*"))
                down = down.substring(1);
            if(down.endsWith("*"))
                down = down.substring(0, down.length() - 1);
            return down != null && down.length() > 0 ? up + "/" + down : up;
        }

        protected static String divideNames(String name1, String name2)
        {
            String[] ar1 = name1.split("/", 2);
            String[] ar2 = name2.split("/", 2);
            String up = ar1[0] + "*" + (ar2.length > 1 ? ar2[1] + "*" : "");
            if(up.charAt(0) == '*')
                up = up.substring(1);
            if(up.endsWith("*"))
                up = up.substring(0, up.length() - 1);
            String down = (ar1.length > 1 ? ar1[1] + "*" : "") + ar2[0];
            if(down.startsWith("*"))
                down = down.substring(1);
            if(down.endsWith("*"))
                down = down.substring(0, down.length() - 1);
            return down != null && down.length() > 0 ? up + "/" + down : up;
        }
    }

    /**
     * fundamental Units of Measurement represent basic measurement standards
     * used to define all other UM, like meter to measure distance, kilogram to
     * measure mass, second to measure time and so on.<br>
     * Fundamental UMs can be simply multiples, linearly related (that is
     * multiplied and if temperature also added,as kelvin and celsius degrees),
     * like kilometer and meter, logarithmically related like the decibel and the
     * neper. A fundamental UM cannot be derived from other fundamental UMs, like
     * watt derived from the ampere and volt or the hertz derived from the
     * second.<br>
     * A fundamental UM belongs to a UM class, that is a fundamental UM
     * conceptually measures 'a quantity of something', like distance, current,
     * temperature, information, substance, pure number, etc. The meter measures
     * the distance of something, the second a time duration, the Kelvin degree a
     * temperature and so on.<br>
     *
     */
    public static class Fundamental extends Linear implements SimpleUM
    {
        final private TreeMap<Double, Multiple> multiplierMap = new TreeMap();
        final private UMClass umClass;

        void addMultiple(Multiple multiple)
        {
            synchronized(multiplierMap)
            {
                multiplierMap.put(multiple.getMultiplier(), multiple);
            }
        }

        public Multiple getExistingMultipleUM(double multiplier)
        {
            Multiple multiple;
            synchronized(multiplierMap)
            {
                multiple = multiplierMap.get(multiplier);
            }
            return multiple;
        }

        public static Fundamental makeEOE(String name, UMClass umClass) throws Error
        {
            try
            {
                return new Fundamental(name, umClass);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        public static Things makeThingsEOE(String symbol, String thingName) throws Error
        {
            try
            {
                return new Things(symbol, thingName);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        public Fundamental(String name, UMClass umClass) throws UMException
        {
            super(name, Dimension.make(umClass));
            this.umClass = umClass;
            umClass.setFundamentalUM(this);
            addToNameMap(this);
        }

        @Override
        public UMClass getUMClass()
        {
            return umClass;
        }

        @Override
        public double getMultiplier()
        {
            return 1;
        }

        @Override
        public double getAdditional()
        {
            return 0;
        }

        @Override
        public int compareTo(Object o)
        {
            if(o instanceof Fundamental)
                return umClass.compareTo(((Fundamental) o).umClass);
            return -((UM) o).compareTo(this);
        }

        @Override
        public List<Fundamental> getMultipliers()
        {
            List<Fundamental> v = new ArrayList();
            v.add(this);
            return v;
        }

        @Override
        public List<Fundamental> getDividers()
        {
            return new ArrayList();
        }

        @Override
        public String getDefinition()
        {
            return getSymbol();
        }

        @Override
        public double convertFrom(double v, UM um) throws ConversionException
        {
            if(um instanceof SpecialUM)
                return ((SpecialUM) um).convertTo(v, this);
            if(!um.getDimension().equals(getDimension()))
                throw new ConversionException(Locales.string("Cannot convert " + um + ", which is "
                        + um.getDimension() + ", to " + this
                        + "##it=Impossibile convertire " + um + ", che \u00e8 '" + um.getDimension()
                        + "', in " + this));
            if(um instanceof SimpleUM)
            {
                SimpleUM simpleUM = (SimpleUM) um;
                double mul = simpleUM.getMultiplier();
                double add = simpleUM.getAdditional();
                return v * mul + add;
            }
            throw new ConversionException(um + " cannot be converted in " + this);
        }

        @Override
        public Fundamental getFundamentalUM()
        {
            return this;
        }

        public static class Things extends Fundamental
        {
            public Things(String symbol, String thingName) throws UMException
            {
                super(symbol != null ? symbol + ":" + thingName : thingName,
                        new UMClass.Things(thingName));
            }
        }
    }

    public static class PureNumber extends Fundamental
    {
        public PureNumber() throws UMException
        {
            super("", UMClass.pure);
        }

        @Override
        public UM multiplyBy(UM other) throws UMException
        {
            return other;
        }

        @Override
        public UM divideBy(UM other) throws UMException
        {
            return UM.Derived.make(null, new UM[0], new UM[]
            {
                other
            }, 1, 0);
        }
    }

    /**
     * a Multiple UM keeps associated to a multiplier and an additional term to
     * its Fundamental UM: the gram UM is the fundamental kilogram multiplied by
     * 1e-3; the kilometer UM is the fundamental meter multiplied by 1e3.<br>
     */
    public static class Multiple extends Linear implements SimpleUM
    {
        final private static TreeMap multipleUMSet = new TreeMap();

        private static Multiple addOrReturnExisting(Multiple multiple) throws UMException
        {
            synchronized(multipleUMSet)
            {
                Multiple existing = (Multiple) multipleUMSet.get(multiple);
                if(existing != null)
                    return existing;
                multipleUMSet.put(multiple, multiple);
                multiple.getFundamentalUM().addMultiple(multiple);
                addToNameMap(multiple);
                return multiple;
            }
        }

        public static SimpleUM make(String name, Fundamental fundamental, double multiplier,
                double additional) throws UMException
        {
            if(multiplier == 1 && additional == 0)
                return fundamental;
            if(multiplier <= 0)
                throw new UMException("Invalid fundamental UM multiplier: " + multiplier);
            return addOrReturnExisting(new Multiple(name, fundamental, multiplier, additional));
        }

        public static SimpleUM makeEOE(String name, Fundamental fundamental,
                double multiplier) throws Error
        {
            try
            {
                return make(name, fundamental, multiplier, 0);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        public static SimpleUM makeEOE(String name, Fundamental fundamental, double multiplier,
                double additional) throws Error
        {
            try
            {
                return make(name, fundamental, multiplier, additional);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        final private double multiplier, additional;
        final private Fundamental fundamental; // the fundamental UM this one is a multiple of

        private Multiple(String name, Fundamental f, double multiplier, double additional)
                throws UMException
        {
            super(name, f.getDimension());
            if(multiplier == 0)
                throw new UMException("zero multiple");
            this.multiplier = multiplier;
            this.additional = additional;
            this.fundamental = f;
        }

        @Override
        public double convertFrom(double v, UM um) throws ConversionException
        {
            if(um instanceof SpecialUM)
                return ((SpecialUM) um).convertTo(v, this);
            if(!um.getDimension().equals(getDimension()))
                throw new ConversionException(Locales.string("Cannot convert " + um + ", which is "
                        + um.getDimension() + ", to " + this
                        + "##it=Impossibile convertire " + um + ", che \u00e8 '" + um.getDimension()
                        + "', in " + this));
            if(um instanceof SimpleUM)
            {
                SimpleUM simpleUM = (SimpleUM) um;
                double mul = simpleUM.getMultiplier();
                double add = simpleUM.getAdditional();
                return (v * mul + add - this.additional) / this.multiplier;
            }
            throw new ConversionException(um + " cannot be converted in " + this);
        }

        @Override
        public double getMultiplier()
        {
            return multiplier;
        }

        @Override
        public double getAdditional()
        {
            return additional;
        }

        @Override
        public UMClass getUMClass()
        {
            return fundamental.getUMClass();
        }

        @Override
        public List<Fundamental> getMultipliers()
        {
            return fundamental.getMultipliers();
        }

        @Override
        public List<Fundamental> getDividers()
        {
            return fundamental.getDividers();
        }

        @Override
        public Fundamental getFundamentalUM()
        {
            return fundamental;
        }

        @Override
        public String getDefinition()
        {
            return (multiplier != 1 ? multiplier + " " : "") + getFundamentalUM();
        }

        @Override
        public int compareTo(Object o)
        {
            Fundamental f = null;
            if(o instanceof Fundamental)
                f = (Fundamental) o;
            else if(o instanceof Multiple)
                f = ((Multiple) o).getFundamentalUM();
            if(f == null)
                return -((UM) o).compareTo(this);
            int d = fundamental.compareTo(f);
            if(d != 0)
                return d;
            d = Double.compare(multiplier, ((SimpleUM) o).getMultiplier());
            if(d != 0)
                return d;
            return Double.compare(additional, ((SimpleUM) o).getAdditional());
        }
    }

    /**
     * Derived Unit of Measurement. Example of derived UM follow: square meter,
     * km/h, Joule, newton/meter.m.<br>
     *
     */
    public static class Derived extends Linear implements LinearUM
    {
        // su cui multiplico
        final private SortedListInterface<Fundamental> multipliers = new SortedList(true);
        // by cui divido
        final private SortedListInterface<Fundamental> dividers = new SortedList(true);
        private double multiplier, additional;

        final private String definition;
        final private static TreeMap derivedUMSet = new TreeMap();

        private static Derived addOrReturnExisting(Derived derived) throws UMException
        {
            synchronized(derivedUMSet)
            {
                Derived existing = (Derived) derivedUMSet.get(derived);
                if(existing != null)
                {
                    if(existing.getName().equals(derived.getName()))
                        return existing;
                    addToNameMap(derived);
                    return derived;
                }
                UM sameName = forNameNoE(derived.getName());
                if(sameName != null)
                    throw new UMException("tried to change definition for UM " + derived.getName()
                            + " from " + sameName.getDefinition() + " to " + derived.getDefinition());
                derivedUMSet.put(derived, derived);
                addToNameMap(derived);
                return derived;
            }
        }

        public static LinearUM makeEOE(String definition) throws Error, NumberFormatException
        {
            return makeEOE(null, definition, null);
        }

        public static LinearUM makeEOE(String name, String definition)
                throws Error, NumberFormatException
        {
            return makeEOE(name, definition, null);
        }

        public static LinearUM makeEOE(String name, String definition, String dimensionName)
                throws Error, NumberFormatException
        {
            try
            {
                return make(name, definition, dimensionName);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        public static LinearUM make(String definition) throws UMException, NumberFormatException
        {
            return make(null, definition, null);
        }

        public static LinearUM make(String name, String definition)
                throws UMException, NumberFormatException
        {
            return make(name, definition, null);
        }

        public static LinearUM make(String name, String definition, String dimensionName)
                throws UMException, NumberFormatException
        {
            String originalDefinition = definition;
            double multiplier = 1;
            double additional = 0;
            int plusP = definition.indexOf(" + ");
            if(plusP >= 0)
            {
                additional = Double.parseDouble(definition.substring(0, plusP).trim());
                definition = definition.substring(plusP + " + ".length()).trim();
            }
            if(definition.length() > 0 && (Tools.isDigit(definition.charAt(0))
                    || definition.charAt(0) == '.' || definition.charAt(0) == '-'))
            {

                int spaceIndex = definition.indexOf(32);
                if(spaceIndex < 0)
                    spaceIndex = definition.length();
                multiplier = Double.parseDouble(definition.substring(0, spaceIndex));
                definition = spaceIndex < definition.length() ? definition.substring(spaceIndex + 1)
                        : "";
            }
            definition = definition.trim();
            String[] mulDiv =
                    definition.length() > 0 ? definition.split("/", 2) : new String[] {};
            List<UM> mulV = new ArrayList(), divV = new ArrayList();
            if(mulDiv.length >= 1 && Tools.notEmpty(mulDiv[0]))
            {
                String[] mulAr = mulDiv[0].split("\\*");
                for(String mul : mulAr)
                    mulV.add(UM.Base.forSymbol(mul.trim()));
            }
            if(mulDiv.length == 2)
            {
                String[] divAr = mulDiv[1].split("\\*");
                for(String div : divAr)
                    divV.add(UM.Base.forSymbol(div.trim()));
            }
            if(name == null)
                name = originalDefinition
                        + ":[" + originalDefinition + "]";
            return make(name, mulV, divV, multiplier, additional, dimensionName, definition, false);
        }

        static LinearUM make(String name, List<? extends UM> multiplierUMs,
                List<? extends UM> dividerUMs, double multiplier, double additional,
                boolean notDefiningUM) throws UMException
        {
            return make(name, multiplierUMs, dividerUMs, multiplier, additional, null, null,
                    notDefiningUM);
        }

        static LinearUM make(String name, List<? extends UM> multiplierUMs,
                List<? extends UM> dividerUMs, double multiplier, double additional,
                String dimensionName, String definition, boolean notDefiningUM) throws UMException
        {
            UM[] multipliers = multiplierUMs != null ? new UM[multiplierUMs.size()] : null;
            UM[] dividers = dividerUMs != null ? new UM[dividerUMs.size()] : null;
            if(multiplierUMs != null)
                multiplierUMs.toArray(multipliers);
            if(dividerUMs != null)
                dividerUMs.toArray(dividers);
            return make(name, multipliers, dividers, multiplier, additional, dimensionName,
                    definition, notDefiningUM);
        }

        static LinearUM make(String name, UM[] multipliers, UM[] divider) throws UMException
        {
            return make(name, multipliers, divider, 1, 0);
        }

        static LinearUM make(String name, UM[] multipliers, UM[] dividers, double multiplier,
                double additional) throws UMException
        {
            return make(name, multipliers, dividers, multiplier, additional, null, null, false);
        }

        static LinearUM make(String name, UM[] multipliers, UM[] dividers, double multiplier,
                double additional, String dimensionName, String definition, boolean notDefiningUM)
                throws UMException
        {
            if((multipliers != null && multipliers.length != 0)
                    || (dividers != null && dividers.length != 0) || multiplier != 1
                    || additional != 0 || pure == null)
            {
                Derived derived =
                        new Derived(name, Dimension.make(dimensionName, multipliers, dividers),
                                definition);
                if(multipliers != null)
                {
                    for(UM um : multipliers)
                    {
                        if(um instanceof SimpleUM)
                        {
                            SimpleUM simple = (SimpleUM) um;
                            derived.multipliers.add(simple.getFundamentalUM());
                            multiplier *= simple.getMultiplier();
                        }
                        else if(um instanceof Derived)
                        {
                            Derived der = (Derived) um;
                            derived.multipliers.addAll(der.multipliers);
                            derived.dividers.addAll(der.dividers);
                            multiplier *= der.getMultiplier();
                        }
                        else
                            throw new UMException(um + " cannot be used to make a derived UM");
                    }
                }
                if(dividers != null)
                {
                    for(UM um : dividers)
                    {
                        if(um instanceof SimpleUM)
                        {
                            SimpleUM simple = (SimpleUM) um;
                            derived.dividers.add(((SimpleUM) um).getFundamentalUM());
                            multiplier /= simple.getMultiplier();
                        }
                        else if(um instanceof Derived)
                        {
                            Derived der = (Derived) um;
                            derived.dividers.addAll(der.multipliers);
                            derived.multipliers.addAll(der.dividers);
                            multiplier /= der.getMultiplier();
                        }
                        else
                            throw new UMException(um + " cannot be used to make a derived UM");
                    }
                }
                derived.multiplier = multiplier;
                derived.additional = additional;
                boolean simplified = derived.simplify();
                if(notDefiningUM)
                    name = derived.getDefaultDefinition();
                if(derived.multipliers.size() == 1 && derived.dividers.size() == 0
                        && (notDefiningUM || (multipliers != null && multipliers.length == 1
                                && (dividers == null || dividers.length == 0))))
                {
                    if(derived.multiplier == 1 && derived.additional == 0)
                        return derived.multipliers.get(0);
                    return Multiple.make(name, derived.multipliers.get(0), derived.multiplier,
                            derived.additional);
                }
                if(notDefiningUM && simplified)
                    return make(null, derived.getMultipliers(), derived.getDividers(),
                            derived.getMultiplier(), derived.getAdditional(), true);
                return notDefiningUM ? derived : addOrReturnExisting(derived);
            }
            return (LinearUM) pure;
        }

        static Derived makePure()
        {
            if(pure != null)
                throw new Error("pure UM already defined");
            try
            {
                return addOrReturnExisting(new Derived());
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        private Derived() throws UMException
        {
            super("", new Dimension("pure", new Dimension[]
    {}, new Dimension[]
    {}));
            definition = "";
            multiplier = 1;
        }

        private Derived(String name, Dimension dimension, String definition) throws UMException
        {
            super(name, dimension);
            this.definition = definition;
        }

        @Override
        public String getSymbol()
        {
            String symbol = super.getSymbol();
            return Tools.isEmpty(symbol) ? getDefaultSymbol() : symbol;
        }

        public String getDefaultSymbol()
        {
            ArrayList mulV = new ArrayList(multipliers);
            ArrayList divV = new ArrayList(dividers);
            double mult = multiplier;
            if(multiplier != 1)
            {
                for(int i = 0; i < mulV.size(); i++)
                {
                    Fundamental f = (Fundamental) mulV.get(i);
                    Multiple multiple = f.getExistingMultipleUM(multiplier);
                    if(multiple != null)
                    {
                        mulV.set(i, multiple);
                        mult = 1;
                        break;
                    }
                }
                // dividers are only searched when no multiplier matched
                if(mult != 1)
                {
                    for(int k = 0; k < divV.size(); k++)
                    {
                        Fundamental f = (Fundamental) divV.get(k);
                        Multiple multiple = f.getExistingMultipleUM(1.0 / multiplier);
                        if(multiple != null)
                        {
                            divV.set(k, multiple);
                            mult = 1;
                            break;
                        }
                    }
                }
            }
            StringBuilder s = new StringBuilder();
            if(mult != 1)
                s.append(Tools.removeTrailDotZero(mult)).append(" ");
            for(int i = 0; i < mulV.size(); i++)
            {
                UM um = (UM) mulV.get(i);
                if(i > 0)
                    s.append("*");
                s.append(um.getSymbol());
            }
            for(int i = 0; i < divV.size(); i++)
            {
                UM um = (UM) divV.get(i);
                if(i > 0)
                    s.append("*");
                else
                    s.append("/");
                s.append(um.getSymbol());
            }
            return s.toString();
        }

        @Override
        public String getName()
        {
            String name = super.getName();
            return Tools.isEmpty(name) ? getDefaultName() : name;
        }

        public String getDefaultName()
        {
            ArrayList mulV = new ArrayList(multipliers);
            ArrayList divV = new ArrayList(dividers);
            double mult = multiplier;
            if(multiplier != 1)
            {
                for(int i = 0; i < mulV.size(); i++)
                {
                    Fundamental f = (Fundamental) mulV.get(i);
                    Multiple multiple = f.getExistingMultipleUM(multiplier);
                    if(multiple != null)
                    {
                        mulV.set(i, multiple);
                        mult = 1;
                        break;
                    }
                }
                // dividers are only searched when no multiplier matched
                if(mult != 1)
                {
                    for(int k = 0; k < divV.size(); k++)
                    {
                        Fundamental f = (Fundamental) divV.get(k);
                        Multiple multiple = f.getExistingMultipleUM(1.0 / multiplier);
                        if(multiple != null)
                        {
                            divV.set(k, multiple);
                            mult = 1;
                            break;
                        }
                    }
                }
            }
            StringBuffer s = new StringBuffer();
            if(mult != 1)
                s.append(Tools.removeTrailDotZero(mult)).append(" ");
            for(int i = 0; i < mulV.size(); i++)
            {
                UM um = (UM) mulV.get(i);
                if(i > 0)
                    s.append("*");
                s.append(um.getName());
            }
            for(int i = 0; i < divV.size(); i++)
            {
                UM um = (UM) divV.get(i);
                if(i > 0)
                    s.append("*");
                else
                    s.append("/");
                s.append(um.getName());
            }
            return s.toString();
        }

        @Override
        public String getDefinition()
        {
            return definition != null ? definition : getDefaultDefinition();
        }

        public String getDefaultDefinition()
        {
            StringBuilder s = new StringBuilder();
            if(additional != 0)
                s.append(additional).append(" + ");
            if(multiplier != 1)
                s.append(multiplier).append(" ");
            int nMul = multipliers.size();
            for(int i = 0; i < nMul; i++)
            {
                if(i > 0)
                    s.append("*");
                s.append(multipliers.get(i).toString());
            }
            int nDiv = dividers.size();
            if(nDiv > 0)
                s.append(nMul > 0 ? "/" : "/");
            for(int i = 0; i < nDiv; i++)
            {
                if(i > 0)
                    s.append("*");
                s.append(dividers.get(i).toString());
            }
            return s.toString();
        }

        @Override
        public double convertFrom(double v, UM um) throws ConversionException
        {
            if(um instanceof SpecialUM)
                return ((SpecialUM) um).convertTo(v, this);
            if(!um.getDimension().equals(getDimension()))
                throw new ConversionException(Locales.string("Cannot convert " + um + ", which is "
                        + um.getDimension() + ", to " + this
                        + "##it=Impossibile convertire " + um + ", che \u00e8 '" + um.getDimension()
                        + "', in " + this));
            if(um instanceof LinearUM)
            {
                LinearUM simpleUM = (LinearUM) um;
                double mul = simpleUM.getMultiplier();
                double add = simpleUM.getAdditional();
                return (v * mul + add - this.additional) / this.multiplier;
            }
            throw new ConversionException(um + " cannot be converted in " + this);
        }

        @Override
        public int compareTo(Object o)
        {
            if(o instanceof SimpleUM)
            {
                if(multipliers.size() == 0)
                    return -1;
                Fundamental f1 = multipliers.get(0);
                Fundamental f2 = ((SimpleUM) o).getFundamentalUM();
                int r = f1.compareTo(f2);
                if(r != 0)
                    return r;
                return 1;
            }
            if(o instanceof Derived)
            {
                Derived der = (Derived) o;
                int r;
                int nMult = Math.min(multipliers.size(), der.multipliers.size());
                for(int i = 0; i < nMult; i++)
                {
                    r = multipliers.get(i).compareTo(der.multipliers.get(i));
                    if(r != 0)
                        return r;
                }
                r = multipliers.size() - der.multipliers.size();
                if(r != 0)
                    return r;
                int nDiv = Math.min(dividers.size(), der.dividers.size());
                for(int i = 0; i < nDiv; i++)
                {
                    r = dividers.get(i).compareTo(der.dividers.get(i));
                    if(r != 0)
                        return -r;
                }
                r = dividers.size() - der.dividers.size();
                if(r != 0)
                    return -r;
                r = Double.compare(multiplier, der.multiplier);
                if(r != 0)
                    return r;
                return Double.compare(additional, der.additional);
            }
            return -((UM) o).compareTo(this);
        }

        private boolean simplify()
        {
            boolean toRet = false;
            int i = 0, j = 0, d;
            while(i < multipliers.size() && j < dividers.size())
            {
                Fundamental umM = multipliers.get(i), umD = dividers.get(j);
                d = umM.compareTo(umD);
                if(d < 0)
                    ++i;
                else if(d > 0)
                    ++j;
                else
                {
                    multipliers.remove(i);
                    dividers.remove(j);
                    toRet = true;
                }
            }
            return toRet;
        }

        @Override
        public double getMultiplier()
        {
            return multiplier;
        }

        @Override
        public double getAdditional()
        {
            return additional;
        }

        @Override
        public List<Fundamental> getMultipliers()
        {
            return (List) multipliers.clone();
        }

        @Override
        public List<Fundamental> getDividers()
        {
            return (List) dividers.clone();
        }
    }

    /**
     * Logarithmic U-OM defines UM like Neper and decibel which is the logarithm
     * of a LinearUM, like 10*log(milliwatt) where milliwatt is a LinearUM and
     * the logarithm scaling is 10 or sound decibel 20*log(Pascal) where Pascal
     * is a LinearUM and the logarithm scaling is 20 . The Logarithmic UM is
     * represented as a scaling-factor, a log-base and a LinearUM.
     *
     */
    abstract public static class Logarithmic extends Base implements LogarithmicUM
    {
        final private double baseLogN, base, multiplier;
        final private LinearUM linearUM;

        public Logarithmic(String name, LinearUM linearUM, double base, double multiplier)
                throws UMException
        {
            super(name, linearUM.getDimension());
            this.linearUM = linearUM;
            this.base = base;
            this.multiplier = multiplier;
            baseLogN = Math.log(base);
        }

        @Override
        public LinearUM getLinearUM()
        {
            return linearUM;
        }

        @Override
        public double getMultiplier()
        {
            return multiplier;
        }

        @Override
        public int compareTo(Object o)
        {
            if(o instanceof LogarithmicUM)
            {
                LogarithmicUM logUM = (LogarithmicUM) o;
                int r = linearUM.compareTo(logUM.getLinearUM());
                if(r != 0)
                    return r;
                return Double.compare(multiplier, logUM.getMultiplier());
            }
            if(o instanceof LinearUM)
            {
                LinearUM linear = (LinearUM) o;
                int r = linearUM.compareTo(linear);
                if(r != 0)
                    return r;
                return -1;
            }
            if(o instanceof SpecialUM)
                return -((SpecialUM) o).compareTo(this);
            UM um = (UM) o;
            int r = getDimension().compareTo(um.getDimension());
            if(r != 0)
                return r;
            throw new Error("uncomparable UM " + this + " and " + o);
        }

        @Override
        public double convertFrom(double v, UM um) throws ConversionException
        {
            double linV = linearUM.convertFrom(v, um);
            return Math.log(linV) / baseLogN / multiplier;
        }

        @Override
        public double convertTo(double v, UM um) throws ConversionException
        {
            double linV = Math.exp(multiplier * v * baseLogN);
            return um.convertFrom(linV, linearUM);
        }

        @Override
        public String getDefinition()
        {
            String logSymbol;
            if(base == 10)
                logSymbol = "log";
            else if(base == Math.E)
                logSymbol = "ln";
            else
                logSymbol = "log" + base;
            return (multiplier != 1 ? "" + multiplier : "") + logSymbol + "(" + linearUM + ")";
        }
    }

    public static class DeciBell extends Logarithmic
    {
        public static DeciBell makeEOE(String name, LinearUM linearUM) throws Error
        {
            return makeEOE(name, linearUM, 0.1);
        }

        /** multiplier 0.1 gives 10·log10, for powers; 0.05 gives 20·log10, for pressures */
        private static DeciBell makeEOE(String name, LinearUM linearUM, double multiplier) throws Error
        {
            try
            {
                return new DeciBell(name, linearUM, multiplier);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        public DeciBell(String name, LinearUM linearUM) throws UMException
        {
            this(name, linearUM, 0.1);
        }

        private DeciBell(String name, LinearUM linearUM, double multiplier) throws UMException
        {
            super(name, linearUM, 10, multiplier);
        }
    }

    public static class Neper extends Logarithmic
    {
        public static Neper makeEOE(String name, LinearUM linearUM) throws Error
        {
            try
            {
                return new Neper(name, linearUM);
            }
            catch(UMException e)
            {
                throw new Error(e);
            }
        }

        public Neper(String name, LinearUM linearUM) throws UMException
        {
            super(name, linearUM, Math.E, 2);
        }
    }

    public static class UMClass implements Comparable
    {
        final private static HashMap nameToClass = new HashMap();

        public static UMClass forName(String umClassName)
        {
            synchronized(nameToClass)
            {
                UMClass existing = (UMClass) nameToClass.get(umClassName);
                if(existing != null)
                    return existing;
                UMClass newOne = new UMClass(umClassName, nextId++);
                nameToClass.put(umClassName, newOne);
                return newOne;
            }
        }

        final public static UMClass pure = new UMClass("", 0);
        final public static UMClass distance = new UMClass("distance", 1);
        final public static UMClass mass = new UMClass("mass", 2);
        final public static UMClass time = new UMClass("time", 3);
        final public static UMClass current = new UMClass("current", 4);
        final public static UMClass temperature = new UMClass("temperature", 5);
        final public static UMClass substance = new UMClass("substance", 6);
        final public static UMClass lightIntensity = new UMClass("lightIntensity", 7);
        final public static UMClass information = new UMClass("bit", 8);
        private static int nextId = 10;

        private UMClass(String name, int id)
        {
            this.name = name;
            this.id = id;
            nameToClass.put(name, this);
        }

        private Fundamental fundamentalUM;

        void setFundamentalUM(Fundamental f)
        {
            if(fundamentalUM != null)
                throw new Error(
                        "fundamentalUM for " + this + " already defined (" + fundamentalUM + ")");
            fundamentalUM = f;
        }

        public Fundamental getFundamentalUM()
        {
            return fundamentalUM;
        }

        final private String name;
        final private int id;

        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public boolean equals(UMClass other)
        {
            return id == other.id;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof UMClass && id == ((UMClass) o).id;
        }

        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 29 * hash + this.id;
            return hash;
        }

        @Override
        public int compareTo(Object o)
        {
            return id - ((UMClass) o).id;
        }

        static class Things extends UMClass
        {
            final private String thingName;

            public Things(String thingName)
            {
                super("things:" + thingName, 9);
                this.thingName = thingName;
            }

            @Override
            public int compareTo(Object o)
            {
                int r = super.compareTo(o);
                if(r != 0)
                    return r;
                return thingName.compareTo(((Things) o).thingName);
            }
        }
    }

    public static class Dimension implements Comparable
    {
        // (for each dimension) keeps the associated UM to the dimension
        final private TreeMap<String, UM> umNameToUM = new TreeMap();

        void addUM(UM um)
        {
            String umName = um.getName();
            if(umName == null)
                throw new Error("null name");
            synchronized(umNameToUM)
            {
                if(umNameToUM.containsKey(umName))
                    throw new Error(umName + " UM already in " + this);
                umNameToUM.put(umName, um);
            }
        }

        public List<UM> getUMs()
        {
            synchronized(umNameToUM)
            {
                return new ArrayList(umNameToUM.values());
            }
        }

        private static final TreeMap nameToDimensionMap = new TreeMap();
        private static final TreeMap dimensionSet = new TreeMap();

        public static Dimension forName(String name) throws IllegalArgumentException
        {
            Dimension dim = (Dimension) nameToDimensionMap.get(name);
            if(dim == null)
                throw new IllegalArgumentException(name);
            return dim;
        }

        private static Dimension addOrReturnExisting(Dimension dimension)
        {
            synchronized(dimensionSet)
            {
                Dimension existing = (Dimension) dimensionSet.get(dimension);
                if(existing != null)
                    return existing;
                dimensionSet.put(dimension, dimension);
                nameToDimensionMap.put(dimension.getName(), dimension);
                return dimension;
            }
        }

        public static Dimension make(UMClass umClass)
        {
            return addOrReturnExisting(new Dimension(umClass));
        }

        private static Dimension make(String name, String definition)
                throws IllegalArgumentException
        {
            String[] mulSAr, divSAr;
            int slash = definition.indexOf('/');
            if(slash < 0)
            {
                mulSAr = definition.split("\\*");
                divSAr = new String[] {};
            }
            else
            {
                mulSAr = definition.substring(0, slash).split("\\*");
                divSAr = definition.substring(slash + 1).split("\\*");
            }
            if(mulSAr.length == 1 && mulSAr[0].trim().length() == 0)
                mulSAr = new String[] {};
            Dimension[] mulAr = new Dimension[mulSAr.length];
            for(int i = 0; i < mulAr.length; i++)
                mulAr[i] = forName(mulSAr[i]);
            Dimension[] divAr = new Dimension[divSAr.length];
            for(int i = 0; i < divAr.length; i++)
                divAr[i] = forName(divSAr[i]);
            return make(name, mulAr, divAr);
        }

        private static Dimension make(String name, List multiplierDims, List dividerDims)
        {
            return addOrReturnExisting(new Dimension(name, multiplierDims, dividerDims));
        }

        private static Dimension make(String name, Dimension[] multiplierAr, Dimension[] dividerAr)
        {
            return addOrReturnExisting(new Dimension(name, multiplierAr, dividerAr));
        }

        public static Dimension make(String name, UM[] multiplierAr, UM[] dividerAr)
        {
            List mulV = new ArrayList(), divV = new ArrayList();
            if(multiplierAr != null)
                for(UM mul : multiplierAr)
                    mulV.add(mul.getDimension());
            if(dividerAr != null)
                for(UM div : dividerAr)
                    divV.add(div.getDimension());
            return addOrReturnExisting(new Dimension(name, mulV, divV));
        }

        final private SortedList < UMClass > multipliers = new SortedList(true);
        final private SortedList < UMClass > dividers = new SortedList(true);
        final private String name;
        private UM defaultUM;

        private Dimension(UMClass umClass)
        {
            multipliers.add(umClass);
            name = umClass.getName();
        }

        private Dimension(String name)
        {
            this.name = name;
        }

        private Dimension(String name, List<Dimension> multiplierUMs, List<Dimension> dividerUMs)
        {
            this(name);
            for(Dimension dim : multiplierUMs)
            {
                multipliers.addAll(dim.multipliers);
                dividers.addAll(dim.dividers);
            }
            for(Dimension dim : dividerUMs)
            {
                multipliers.addAll(dim.dividers);
                dividers.addAll(dim.multipliers);
            }
            simplify();
        }

        private Dimension(String name, Dimension[] multiplierDims, Dimension[] dividerDims)
        {
            this(name);
            for(Dimension dim : multiplierDims)
            {
                multipliers.addAll(dim.multipliers);
                dividers.addAll(dim.dividers);
            }
            for(Dimension dim : dividerDims)
            {
                multipliers.addAll(dim.dividers);
                dividers.addAll(dim.multipliers);
            }
            simplify();
        }

        public void setDefaultUM(UM um)
        {
            if(um != null && um.getDimension() != this)
                throw new Error("can't set " + um + " as default UM for " + this);
            defaultUM = um;
        }

        public UM getDefaultUM()
        {
            return defaultUM;
        }

        @Override
        public String toString()
        {
            return name != null ? name : getDimensionDefinition();
        }

        public String getName()
        {
            return name != null ? name : getDimensionDefinition();
        }

        public String getDimensionDefinition()
        {
            StringBuilder s = new StringBuilder();
            int nMul = multipliers.size();
            for(int i = 0; i < nMul; i++)
            {
                if(i > 0)
                    s.append("*");
                s.append(multipliers.get(i).toString());
            }
            int nDiv = dividers.size();
            if(nDiv > 0)
                s.append(nMul > 0 ? " / " : "/");
            for(int i = 0; i < nDiv; i++)
            {
                if(i > 0)
                    s.append("*");
                s.append(dividers.get(i).toString());
            }
            return s.toString();
        }

        public Dimension multiplyBy(Dimension d2)
        {
            if(d2.multipliers.isEmpty() && d2.dividers.isEmpty())
                return this;
            if(multipliers.isEmpty() && dividers.isEmpty())
                return d2;
            List mulV = new ArrayList(multipliers);
            mulV.addAll(d2.multipliers);
            List divV = new ArrayList(dividers);
            divV.addAll(d2.dividers);
            return make(null, mulV, divV);
        }

        public Dimension divideBy(Dimension d2)
        {
            if(d2.multipliers.isEmpty() && d2.dividers.isEmpty())
                return this;
            List mulV = new ArrayList(multipliers);
            mulV.addAll(d2.dividers);
            List divV = new ArrayList(dividers);
            divV.addAll(d2.multipliers);
            return make(null, mulV, divV);
        }

        Dimension multiplyAndDivide(List multiplierV, List dividerV)
        {
            if(multiplierV.isEmpty() && dividerV.isEmpty())
                return this;
            ArrayList mulV = new ArrayList(), divV = new ArrayList();
            for(Iterator multiplierIter = multiplierV.iterator(); multiplierIter.hasNext();)
            {
                Dimension d = (Dimension) multiplierIter.next();
                mulV.addAll(d.multipliers);
                divV.addAll(d.dividers);
            }
            for(Iterator dividerIter = dividerV.iterator(); dividerIter.hasNext();)
            {
                Dimension d = (Dimension) dividerIter.next();
                mulV.addAll(d.dividers);
                divV.addAll(d.multipliers);
            }
            return make(null, mulV, divV);
        }

        public boolean equals(Dimension d2)
        {
            return multipliers.equals(d2.multipliers) && dividers.equals(d2.dividers);
        }

        private void simplify()
        {
            int i = 0, j = 0, d;
            while(i < multipliers.size() && j < dividers.size())
            {
                UMClass umM = multipliers.get(i), umD = dividers.get(j);
                d = umM.compareTo(umD);
                if(d < 0)
                    ++i;
                else if(d > 0)
                    ++j;
                else
                {
                    multipliers.remove(i);
                    dividers.remove(j);
                }
            }
        }

        @Override
        public int compareTo(Object o)
        {
            Dimension dim2 = (Dimension) o;
            int r;
            int nMult = Math.min(multipliers.size(), dim2.multipliers.size());
            for(int i = 0; i < nMult; i++)
            {
                r = multipliers.get(i).compareTo(dim2.multipliers.get(i));
                if(r != 0)
                    return r;
            }
            r = multipliers.size() - dim2.multipliers.size();
            if(r != 0)
                return r;
            int nDiv = Math.min(dividers.size(), dim2.dividers.size());
            for(int i = 0; i < nDiv; i++)
            {
                r = dividers.get(i).compareTo(dim2.dividers.get(i));
                if(r != 0)
                    return -r;
            }
            r = dividers.size() - dim2.dividers.size();
            return r;
        }
    }

    /**
     * represents a numeric value plus a UoM (unit-of-measurement). Example:
     * "1.5 meter"; "0.455 kg"; "11.8 Gbit/s"; "25 °C"
     *
     */
    public static interface ValueInterface
    {
        double getUMValue();

        UM getUM();

        public static class Oper
        {
            public static Value add(ValueInterface v1, ValueInterface v2) throws ConversionException
            {
                UM um = v1.getUM();
                return new Value(v1.getUMValue() + um.convertFrom(v2.getUMValue(), v2.getUM()), um);
            }

            public static Value sub(ValueInterface v1, ValueInterface v2) throws ConversionException
            {
                UM um = v1.getUM();
                return new Value(v1.getUMValue() - um.convertFrom(v2.getUMValue(), v2.getUM()), um);
            }

            public static Value mul(ValueInterface v1, ValueInterface v2) throws UMException
            {
                UM um1 = v1.getUM();
                if(um1 instanceof LinearUM)
                {
                    UM um = ((LinearUM) um1).multiplyBy(v2.getUM());
                    double mult = 1.0;
                    if(um instanceof LinearUM && (Tools.isEmpty(um.getSymbol())
                            && ((LinearUM) um).getMultiplier() != 1
                            || !Tools.isEmpty(um.getSymbol())
                                    && Tools.isDoubleStart(um.getSymbol().charAt(0))))
                    {
                        LinearUM lUM = (LinearUM) um;
                        if(lUM.getAdditional() == 0)
                        {
                            um = Derived.make(null, lUM.getMultipliers(), lUM.getDividers(), 1, 0,
                                    true);
                            mult = lUM.getMultiplier();
                        }
                    }
                    return new Value(mult * v1.getUMValue() * v2.getUMValue(), um);
                }
                throw new UMException(
                        "Can't multiply " + um1 + " by " + v2.getUM());
            }

            public static Value div(ValueInterface v1, ValueInterface v2) throws UMException
            {
                UM um1 = v1.getUM();
                if(um1 instanceof LinearUM)
                {
                    UM um = ((LinearUM) um1).divideBy(v2.getUM());
                    return new Value(v1.getUMValue() / v2.getUMValue(), um);
                }
                throw new UMException("Can't divide " + um1 + " by " + v2.getUM());
            }

            public static Value pow(ValueInterface v1, int power) throws UMException
            {
                if(power < 0 || power > 100)
                    throw new UMException(
                            "Exponent of UM-Value raise to power must be a non negative integer less than 100: "
                                    + power);
                Value r = new Value(1, pure);
                for(int i = 0; i < power; i++)
                    r = r.mul(v1);
                return r;
            }

            public static Value convertTo(ValueInterface v, UM um) throws ConversionException
            {
                return new Value(um.convertFrom(v.getUMValue(), v.getUM()), um);
            }

            public static String toString(ValueInterface v)
            {
                return Tools.removeTrailDotZero(v.getUMValue()) + " " + v.getUM().toString();
            }

            public static String toLocalString(ValueInterface v)
            {
                UM um = v.getUM();
                return NumberFormat.getNumberInstance().format(v.getUMValue())
                        + (um != null ? " " + um.toString() : "");
            }

            public static String format(ValueInterface v, String formatPattern)
                    throws IllegalArgumentException
            {
                return new DecimalFormat(formatPattern).format(v.getUMValue()) + v.getUM();
            }

            public static boolean isPure(ValueInterface v)
            {
                return isPure(v.getUM());
            }

            public static boolean hasUM(ValueInterface v)
            {
                return v.getUM() != pure;
            }

            public static boolean isPure(UM um)
            {
                return um == null || um == pure;
            }

            public static boolean equal(ValueInterface v1, ValueInterface v2)
                    throws ConversionException
            {
                return v1.getUMValue() == v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
            }

            public static int compare(ValueInterface v1, ValueInterface v2)
                    throws ConversionException
            {
                double value1 = v1.getUMValue();
                double value2 = v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
                return Double.compare(value1, value2);
            }

            public static int compareNoE(ValueInterface v1, ValueInterface v2)
            {
                try
                {
                    double value1 = v1.getUMValue();
                    double value2 = v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
                    return Double.compare(value1, value2);
                }
                catch(ConversionException e)
                {
                    return v1.getUM().compareTo(v2.getUM());
                }
            }

            public static boolean greatThan(ValueInterface v1, ValueInterface v2)
                    throws ConversionException
            {
                return v1.getUMValue() > v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
            }

            public static boolean greatThanOrEqual(ValueInterface v1, ValueInterface v2)
                    throws ConversionException
            {
                return v1.getUMValue() >= v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
            }

            public static boolean lessThan(ValueInterface v1, ValueInterface v2)
                    throws ConversionException
            {
                return v1.getUMValue() < v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
            }

            public static boolean lessThanOrEqual(ValueInterface v1, ValueInterface v2)
                    throws ConversionException
            {
                return v1.getUMValue() <= v1.getUM().convertFrom(v2.getUMValue(), v2.getUM());
            }
        }
    }

    /**
     * represents an Amount plus a UoM (unit-of-measurement). Example: "1.5
     * meter"; "0.455 kg"; "11.8 Gbit/s"; "25 °C"
     *
     */
    public static class Value extends Number implements ValueInterface, Comparable<ValueInterface>
    {
        private static final Pattern doubleRegex =
                Pattern.compile("^-?(?:(?:[0-9]*\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)|"
                        + "-?(?:(?:[1-9][0-9]*)(?:[eE][+-]?[0-9]+))|"
                        + "(?:-?(?:(?:[1-9][0-9]*)))|^0");

        protected final double v;

        protected final UM um;

        public Value(double v, UM um)
        {
            this.v = v;
            this.um = um;
        }

        public Value(ValueInterface umv)
        {
            this.v = umv.getUMValue();
            this.um = umv.getUM();
        }

        public Value(String value) throws NumberFormatException, UMException
        {
            value = value.trim();
            if(value.length() == 0)
                throw new NumberFormatException("missing value");
            int spaceIndex = value.indexOf(' ');
            if(spaceIndex < 0)
            {
                Matcher m = doubleRegex.matcher(value);
                if(!m.find())
                    throw new NumberFormatException("missing value");
                spaceIndex = m.end();
            }
            String numString, umString;
            if(spaceIndex >= 0)
            {
                numString = value.substring(0, spaceIndex).trim();
                umString = value.substring(spaceIndex).trim();
            }
            else
            {
                numString = value;
                umString = "";
            }
            this.v = Double.parseDouble(numString);
            this.um = Base.forSymbolOrMakeDerived(umString);
        }

        public Value(String localValue, Locale loc) throws NumberFormatException, UMException
        {
            localValue = localValue.trim();
            if(localValue.startsWith("+"))
                localValue = localValue.substring(1).trim();
            NumberFormat nf =
                    loc != null ? NumberFormat.getNumberInstance(loc) : NumberFormat.getNumberInstance();
            ParsePosition pp = new ParsePosition(0);
            Number num = nf.parse(localValue, pp);
            if(num == null)
                throw new NumberFormatException("Missing value");
            v = num.doubleValue();
            um = Base.forSymbolOrMakeDerived(localValue.substring(pp.getIndex()).trim());
        }

        @Override
        public int compareTo(ValueInterface o)
        {
            return ValueInterface.Oper.compareNoE(this, o);
        }

        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof ValueInterface))
                return false;
            return compareTo((ValueInterface) obj) == 0;
        }

        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 97 * hash + Objects.hashCode(this.um != null ? this.um.getDimension() : null);
            return hash;
        }

        @Override
        public UM getUM()
        {
            return um;
        }

        @Override
        public double getUMValue()
        {
            return v;
        }

        @Override
        public String toString()
        {
            return ValueInterface.Oper.toString(this);
        }

        public String toLocalString()
        {
            return ValueInterface.Oper.toLocalString(this);
        }

        public Value add(ValueInterface v2) throws ConversionException
        {
            return ValueInterface.Oper.add(this, v2);
        }

        public Value sub(ValueInterface v2) throws ConversionException
        {
            return ValueInterface.Oper.sub(this, v2);
        }

        public Value mul(ValueInterface v2) throws UMException
        {
            return ValueInterface.Oper.mul(this, v2);
        }

        public Value div(ValueInterface v2) throws UMException
        {
            return ValueInterface.Oper.div(this, v2);
        }

        public Value convertTo(UM um) throws ConversionException
        {
            return ValueInterface.Oper.convertTo(this, um);
        }

        @Override
        public double doubleValue()
        {
            return v;
        }

        @Override
        public float floatValue()
        {
            return (float) v;
        }

        @Override
        public int intValue()
        {
            return (int) v;
        }

        @Override
        public long longValue()
        {
            return (long) v;
        }

        public boolean hasUM()
        {
            return ValueInterface.Oper.hasUM(this);
        }

        public boolean isPure()
        {
            return ValueInterface.Oper.isPure(this);
        }
    }

    public static class UMException extends Exception
    {
        public UMException(String msg)
        {
            super(msg);
        }

        public UMException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    public static class ConversionException extends UMException
    {
        public ConversionException(String msg)
        {
            super(msg);
        }

        public ConversionException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    public interface LogarithmicUM extends SpecialUM
    {
        LinearUM getLinearUM();

        double getMultiplier();
    }

    public interface SpecialUM extends UM
    {
        @Override
        double convertFrom(double v, UM um) throws ConversionException;

        double convertTo(double v, UM um) throws ConversionException;
    }

    public interface SimpleUM extends LinearUM
    {
        UMClass getUMClass();

        Fundamental getFundamentalUM();
    }

    /**
     * a LinearUM identifies Units Of Measurements which can be added to similar
     * UOM like the meter can be added to km (out of simplicity I will refer to
     * added as added to UOMs that can be compared because of the same
     * dimension).
     *
     */
    public interface LinearUM extends UM
    {
        double getMultiplier();

        double getAdditional();

        List<Fundamental> getMultipliers();

        List<Fundamental> getDividers();

        UM multiplyBy(UM other) throws UMException;

        UM divideBy(UM other) throws UMException;
    }
}
