package app.ledger;

import javax.measure.Quantity;

/**
 * Declares no members; it only binds Quantity's type parameter to itself.
 */
public interface TokenSource extends Quantity<TokenSource> {
}
