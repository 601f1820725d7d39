package app.data;

import model.Entity;
import model.Repository;

/**
 * Looks up the repository typed by the same self-bounded entity class.
 */
public interface ModelProvider {
    <Q extends Entity<Q>> Repository<Q> getRepository(Class<Q> entityType);
}
