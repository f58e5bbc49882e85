package ais.can.listener;

/**
 * A parsed CAN record; GetType tells the record kinds apart.
 */
public abstract interface Tag2 {
	default Class<?> GetType() {
		return getClass();
	}
}
