/*
 * Names and symbols for the measurement units that impact amounts use, mapping in both directions
 * between a unit object and its stored symbol. The Unit constructor checks the unit against a
 * fixed set and fills in the symbol plus localised singular, plural and short names from app
 * strings. A unit outside that set leaves every field null. getUnit maps back from the symbol
 * alone, and the display getters choose among the stored names, falling back to the symbol.
 */
package com.lanretro.joulebug.data;

import android.text.TextUtils;

import systems.uom.common.USCustomary;

import com.lanretro.joulebug.pbj.carebug.R;

import app.analytics.ConversionRegistry;

import java.io.Serializable;

import javax.measure.MetricPrefix;

import javax.measure.Unit;

import app.account.AppManager;

import tech.units.indriya.AbstractUnit;

import tech.units.indriya.unit.Units;

public class ImpactUnit implements Serializable
{
	public String symbol;
	public String namePlural;
	public String name;
	public String translatedSymbol;
	/**
	 * Set only for US dollars.
	 */
	public String currencySymbol;

	public ImpactUnit()
	{
	}

	public ImpactUnit(Unit unit)
	{
		// Each branch fills in the symbol, the two names and the short name; only the dollar
		// branch also sets currencySymbol.
		if (unit.equals(ConversionRegistry.kilowattHour))
		{
			symbol = "kWh";
			name = AppManager.appContext.getString(R.string.kilowatthour);
			namePlural = AppManager.appContext.getString(R.string.kilowatthours);
			translatedSymbol = AppManager.appContext.getString(R.string.kilowatthoursUnit);
		}
		else
		if (unit.equals(Units.KILOGRAM))
		{
			symbol = Units.KILOGRAM.getSymbol();
			name = AppManager.appContext.getString(R.string.kilogram);
			namePlural = AppManager.appContext.getString(R.string.kilograms);
			translatedSymbol = AppManager.appContext.getString(R.string.kilogramsUnit);
		}
		else
		if (unit.equals(USCustomary.POUND))
		{
			symbol = "lb";
			name = AppManager.appContext.getString(R.string.pound);
			namePlural = AppManager.appContext.getString(R.string.pounds);
			translatedSymbol = AppManager.appContext.getString(R.string.poundsUnit);
		}
		else
		if (unit.equals(Units.LITRE))
		{
			symbol = Units.LITRE.getSymbol();
			name = AppManager.appContext.getString(R.string.liter);
			namePlural = AppManager.appContext.getString(R.string.liters);
			translatedSymbol = AppManager.appContext.getString(R.string.litersUnit);
		}
		else
		if (unit.equals(USCustomary.GALLON_LIQUID))
		{
			symbol = "gal";
			name = AppManager.appContext.getString(R.string.gallon);
			namePlural = AppManager.appContext.getString(R.string.gallons);
			translatedSymbol = AppManager.appContext.getString(R.string.gallonsUnit);
		}
		else
		if (unit.equals(USCustomary.MILE))
		{
			symbol = "mi";
			name = AppManager.appContext.getString(R.string.mile);
			namePlural = AppManager.appContext.getString(R.string.miles);
			translatedSymbol = AppManager.appContext.getString(R.string.milesUnit);
		}
		else
		if (unit.equals(MetricPrefix.KILO(Units.METRE)))
		{
			symbol = "km";
			name = AppManager.appContext.getString(R.string.kilometer);
			namePlural = AppManager.appContext.getString(R.string.kilometers);
			translatedSymbol = AppManager.appContext.getString(R.string.kilometersUnit);
		}
		else
		if (unit.equals(Units.MINUTE))
		{
			symbol = Units.MINUTE.getSymbol();
			name = AppManager.appContext.getString(R.string.time_minute);
			namePlural = AppManager.appContext.getString(R.string.time_minutes);
			translatedSymbol = AppManager.appContext.getString(R.string.time_minutes_unit);
		}
		else
		if (unit.equals(Units.SECOND))
		{
			symbol = Units.SECOND.getSymbol();
			name = AppManager.appContext.getString(R.string.time_second);
			namePlural = AppManager.appContext.getString(R.string.time_seconds);
			translatedSymbol = AppManager.appContext.getString(R.string.time_seconds_unit);
		}
		else
		if (unit.equals(Units.HOUR))
		{
			symbol = Units.HOUR.getSymbol();
			name = AppManager.appContext.getString(R.string.time_hour);
			namePlural = AppManager.appContext.getString(R.string.time_hours);
			translatedSymbol = AppManager.appContext.getString(R.string.time_hours_unit);
		}
		else
		if (unit.equals(ConversionRegistry.usDollar))
		{
			symbol = ConversionRegistry.usDollar.getSymbol();
			currencySymbol = "$";
			name = AppManager.appContext.getString(R.string.dollar);
			namePlural = AppManager.appContext.getString(R.string.dollars);
			translatedSymbol = AppManager.appContext.getString(R.string.dollarsUnit);
		}
		else
		if (unit.equals(ConversionRegistry.kilocalorie))
		{
			// "Cal" is what getUnit maps back to kilocalorie once lowercased.
			symbol = "Cal";
			name = AppManager.appContext.getString(R.string.calorie);
			namePlural = AppManager.appContext.getString(R.string.calories);
			translatedSymbol = AppManager.appContext.getString(R.string.caloriesUnit);
		}
	}

	public String getLongDisplayName(Number value)
	{
		// The value is rounded, so 0.6 and 1.4 both take the singular name while 1.5 rounds to 2
		// and takes the plural; either name falls back to symbol when null or empty.
		if (Math.round(value.doubleValue()) == 1)
		{
			if (name != null && !name.isEmpty())
			{
				return name;
			}
			else
			{
				return symbol;
			}
		}
		if (namePlural != null && !namePlural.isEmpty())
		{
			return namePlural;
		}
		else
		{
			return symbol;
		}
	}

	public String getShortDisplayName(Number value)
	{
		// Prefers the translated short form, then the symbol, then the long name; the value
		// matters only in that last case.
		if (!TextUtils.isEmpty(translatedSymbol))
		{
			return translatedSymbol;
		}
		if (symbol != null)
		{
			return symbol;
		}
		return getLongDisplayName(value);
	}

	/**
	 * Reverses the constructor's mapping, ignoring case and surrounding spaces, so "Cal" maps back
	 * to kilocalorie. A null or unknown symbol gives a dimensionless unit.
	 */
	public Unit getUnit()
	{
		// Dimensionless default, returned for a null or unknown symbol.
		Unit result = AbstractUnit.ONE;
		if (symbol != null)
		{
			// Trimming and lowercasing let "KWH" or " kg " match; after this, "m" means minute,
			// not metre.
			String unit = symbol.trim().toLowerCase();
			if (unit.equals("kwh"))
			{
				result = ConversionRegistry.kilowattHour;
			}
			else if (unit.equals("kg"))
			{
				result = Units.KILOGRAM;
			}
			else if (unit.equals("lb")) // lowercase 'lb'
			{
				result = USCustomary.POUND;
			}
			else if (unit.equals("l")) // lowercase 'l'
			{
				result = Units.LITRE;
			}
			else if (unit.equals("gal")) //lowercase 'gal'
			{
				result = USCustomary.GALLON_LIQUID;
			}
			else if (unit.equals("mi")) // lowercase 'mi'
			{
				result = USCustomary.MILE;
			}
			else if (unit.equals("km")) // lowercase 'km'
			{
				result = MetricPrefix.KILO(Units.METRE);
			}
			else if (unit.equals("sec") || unit.equals("s")) // lowercase 's'
			{
				result = Units.SECOND;
			}
			else if (unit.equals("min") || unit.equals("m")) // lowercase 'm'
			{
				result = Units.MINUTE;
			}
			else if (unit.equals("h") || unit.equals("hr")) // lowercase 'hr'
			{
				result = Units.HOUR;
			}
			else if (unit.equals("usd"))
			{
				// Only the exact text usd matches; a currency sign such as $ falls through to the
				// dimensionless default.
				result = ConversionRegistry.usDollar;
			}
			else if (unit.equals("cal"))
			{
				result = ConversionRegistry.kilocalorie;
			}
		}
		return result;
	}
}
