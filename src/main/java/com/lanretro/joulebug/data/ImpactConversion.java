/*
 * Describes one everyday equivalent of an impact amount, with its phrases, image, and the size of
 * one equivalent in a unit, and picks a few equivalents for a set of impact stats. For each stat,
 * the conversions of the same impact type are shuffled. convert divides the stat's amount,
 * expressed in the conversion's unit, by the conversion's value. Results whose integer part falls
 * outside 1 to 9999 are skipped, and each kept result is a shallow clone holding the converted
 * count. conversionsForImpactStats gathers these across stats, shuffles again and trims to
 * MAX_CONVERSIONS.
 */
package com.lanretro.joulebug.data;

import tech.units.indriya.quantity.Quantities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.measure.Quantity;

import app.account.AppManager;

public class ImpactConversion extends Response implements Cloneable
{
	/**
	 * Cap on the conversions returned for each stat and in total.
	 */
	private static final int MAX_CONVERSIONS = 5;

	public class ImpactStatValueResponse implements Serializable
	{
		public ArrayList<ImpactConversion> impactConversions = new ArrayList<>();
	}

	public ImageSize photo= new ImageSize();
	public String leadingPhrase = "";
	public String impactType = "";
	public String trailingPhrase = "";
	public ArrayList<ImageSize> imageSizes = new ArrayList<ImageSize>();
	public double value;
	public ImpactUnit unit;
	public ImpactStatValueResponse response = new ImpactStatValueResponse();

	public ImpactStatType currentType;

	public ImpactConversion()
	{
	}

	/**
	 * Copies references, so photo, unit and the image list are shared with the source; response
	 * and currentType are not copied.
	 */
	public ImpactConversion(ImpactConversion conversion)
	{
		photo = conversion.photo;
		leadingPhrase = conversion.leadingPhrase;
		impactType = conversion.impactType;
		trailingPhrase = conversion.trailingPhrase;
		unit = conversion.unit;
		value = conversion.value;
		imageSizes = conversion.imageSizes;
	}

	public static ArrayList<ImpactConversion> conversionsForImpactStatOfType(ImpactStatType impactStat, ArrayList<ImpactConversion> allConversions)
	{
		Quantity statQuantity = Quantities.getQuantity(impactStat.value, impactStat.unit.getUnit());
		ArrayList<ImpactConversion> conversions = new ArrayList<>();

		for (ImpactConversion aConversion : conversionsForType(impactStat.impactType, allConversions))
		{
			if (conversions.size() >= MAX_CONVERSIONS)
				break;

			// convert quantity to new unit
			Quantity convertedQuantity = aConversion.convert(statQuantity);
			// intValue truncates, so 0.9 is dropped and 9999.7 is kept; 50 kWh against a value of
			// 2 gives 25, which is kept. When the units are incompatible, convert returns the stat
			// unchanged, and the stat's own number is tested and stored.
			if (convertedQuantity.getValue().intValue() < 1 || convertedQuantity.getValue().intValue() >= 10000)
				continue;
			ImpactConversion conversion = null;
			try
			{
				// The clone shares the source's objects, but value is a primitive, so only the
				// copy takes the converted count.
				conversion = (ImpactConversion) aConversion.clone();
				conversion.value = convertedQuantity.getValue().doubleValue();
				conversions.add(conversion);
			}
			catch (CloneNotSupportedException e)
			{
				AppManager.recordException(e);
			}
		}

		return conversions;
	}

	public static ArrayList<ImpactConversion> conversionsForImpactStats(ImpactStats impactStats, ArrayList<ImpactConversion> allConversions)
	{
		ArrayList<ImpactStatType> stats = impactStats.impactStatTypes;
		ArrayList<ImpactConversion> conversions = new ArrayList<>();
		for (ImpactStatType impactStat : stats)
		{
			// Checked before each stat's batch of up to five; the extra ones are cut after shuffling.
			if (conversions.size() >= MAX_CONVERSIONS)
				break;

			conversions.addAll(conversionsForImpactStatOfType(impactStat, allConversions));
		}

		// Shuffling before the cut mixes the stats; if the first stat yields 3 and the second 4,
		// seven are shuffled and two are dropped.
		Collections.shuffle(conversions, new Random(System.currentTimeMillis()));
		if (conversions.size() > MAX_CONVERSIONS)
			conversions.subList(MAX_CONVERSIONS, conversions.size()).clear();
		return conversions;
	}

	public static ArrayList<ImpactConversion> conversionsForType(String impactType, ArrayList<ImpactConversion> allConversions)
	{
		ArrayList<ImpactConversion> matchingConversions = new ArrayList<>();
		for (ImpactConversion conversion : allConversions)
		{
			if (conversion.impactType.equals(impactType))
			{
				matchingConversions.add(conversion);
			}
		}

		// The matches go to a new list, so allConversions keeps its order; the seed is the clock,
		// so calls made in different milliseconds get different orders.
		Collections.shuffle(matchingConversions, new Random(System.currentTimeMillis()));
		return matchingConversions;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object's field-by-field copy; lists and referenced objects stay shared.
		return super.clone();
	}

	/**
	 * Scales only when the stat's unit measures what this conversion's unit does: a 50 kWh stat
	 * with value 2 gives 25, and a pound stat is first converted to kilograms for a kilogram
	 * conversion. Any other unit returns the input unchanged.
	 */
	public Quantity convert(Quantity quantity)
	{
		if (unit.getUnit().isCompatible(quantity.getUnit()))
		{
			// convert to value of our unit, then scale
			Quantity valueQuantity = quantity.to(unit.getUnit());

			return Quantities.getQuantity(valueQuantity.getValue().doubleValue() / value, unit.getUnit());
		}
		return quantity;
	}

	public Quantity getQuantity()
	{
		// The size of one equivalent, in this conversion's unit.
		return Quantities.getQuantity(value, unit.getUnit());
	}

}
