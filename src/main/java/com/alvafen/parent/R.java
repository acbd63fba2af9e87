package com.alvafen.parent;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_alvafen = 2131034118;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {
        }
    }
}
