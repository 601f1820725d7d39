package app.ledger;

import app.measure.Entity;

/**
 * Declares no members; it only binds Entity's type parameter to itself.
 */
public interface TokenSource extends Entity<TokenSource> {
}
