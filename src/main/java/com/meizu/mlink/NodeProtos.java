/*
 * Protobuf-lite style enumeration of node kinds (phone, watch, band, TWS and an unused zero)
 * together with the lookup helpers the protobuf runtime expects. forNumber maps a wire number back
 * to a constant and returns null for any number it does not know. The value map and the verifier
 * both delegate to forNumber, so a number counts as in range exactly when forNumber finds a
 * constant for it. UNRECOGNIZED stands for values outside the known set and has no number of its
 * own; registerAllExtensions does nothing here.
 */
package com.meizu.mlink;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;

public final class NodeProtos {
    private NodeProtos() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistryLite) {
    }

    public enum NodeType implements Internal.EnumLite {
        UNUSED(0),
        PHONE(2098945),
        WATCH(2098956),
        BAND(2098959),
        TWS(2098948),
        /**
         * Its -1 is never handed out: getNumber throws for this constant instead of returning it.
         */
        UNRECOGNIZED(-1);
        
        public static final int BAND_VALUE = 2098959;
        public static final int PHONE_VALUE = 2098945;
        public static final int TWS_VALUE = 2098948;
        public static final int UNUSED_VALUE = 0;
        public static final int WATCH_VALUE = 2098956;
        /**
         * Shared lookup object given to the protobuf runtime through internalGetValueMap.
         */
        private static final Internal.EnumLiteMap<NodeType> internalValueMap = new Internal.EnumLiteMap<NodeType>() {
            @Override
            public NodeType findValueByNumber(int number) {
                return NodeType.forNumber(number);
            }
        };
        private final int value;

        private NodeType(int value) {
            this.value = value;
        }

        @Deprecated
        public static NodeType valueOf(int value) {
            return forNumber(value);
        }

        /**
         * Checks each known number in turn and never returns UNRECOGNIZED, so an unknown number
         * such as 1 yields null, which every caller must handle.
         */
        public static NodeType forNumber(int value) {
            if (value == 0) {
                return UNUSED;
            }
            if (value == 2098945) {
                return PHONE;
            }
            if (value == 2098948) {
                return TWS;
            }
            if (value == 2098956) {
                return WATCH;
            }
            if (value != 2098959) {
                return null;
            }
            return BAND;
        }

        public static Internal.EnumLiteMap<NodeType> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return NodeTypeVerifier.VERIFIER;
        }

        @Override
        public final int getNumber() {
            // UNRECOGNIZED is the only constant without a usable number; WATCH, for example,
            // returns 2098956.
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        public static final class NodeTypeVerifier implements Internal.EnumVerifier {
            public static final Internal.EnumVerifier VERIFIER = new NodeTypeVerifier();

            @Override
            public boolean isInRange(int number) {
                return NodeType.forNumber(number) != null;
            }
        }
    }
}
