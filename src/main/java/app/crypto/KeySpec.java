package app.crypto;

/**
 * What a key is made of: its alias, the password of its entry in the file store, its size and
 * algorithm, and the block mode and padding the key may be used with. Built with KeySpecBuilder;
 * KeyManager reads the fields directly.
 */
public final class KeySpec {

    String alias;
    char[] password;
    int keySize;
    String algorithm;
    String blockModes;
    String encryptionPaddings;

    private KeySpec(KeySpecBuilder builder) {
        this.alias = builder.alias;
        this.password = builder.password;
        this.keySize = builder.keySize;
        this.algorithm = builder.algorithm;
        this.blockModes = builder.blockModes;
        this.encryptionPaddings = builder.encryptionPaddings;
    }

    public static class KeySpecBuilder {

        private String alias;
        private char[] password;
        private int keySize;
        private String algorithm;
        private String blockModes;
        private String encryptionPaddings;

        public KeySpecBuilder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public KeySpecBuilder setPassword(char[] password) {
            this.password = password;
            return this;
        }

        public KeySpecBuilder setKeySize(int keySize) {
            this.keySize = keySize;
            return this;
        }

        public KeySpecBuilder setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public KeySpecBuilder setBlockModes(String blockModes) {
            this.blockModes = blockModes;
            return this;
        }

        public KeySpecBuilder setEncryptionPaddings(String encryptionPaddings) {
            this.encryptionPaddings = encryptionPaddings;
            return this;
        }

        public KeySpec build() {
            return new KeySpec(this);
        }
    }
}
