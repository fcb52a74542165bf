// Host stand-in: the platform's key store configuration.
package com.torneno.common.crypto;

public class KeyStoreConfig {
}
