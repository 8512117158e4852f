package com.bravonor.bta500.lib;

/**
 * Status and flag ids of a completion input slip, as the web API stores them.
 */
public class CompletionInput {
    public enum Status {
        OK(0),
        CANCEL(1);

        private final int id;
        Status(int id){ this.id = id;}

        /**
         * Returns null for an id with no status.
         */
        public static Status fromId(int id){
            for (Status type: values()){
                if (type.id==id) return type;
            }
            return null;
        }
    }

    /**
     * NEW: the slip has not yet been matched to its job.
     */
    public enum JoinTableFlag {
        NEW(0);

        private final int id;
        JoinTableFlag(int id){ this.id = id;}

        public int getId(){return id;}

        public static JoinTableFlag fromId(int id){
            for (JoinTableFlag type: values()){
                if (type.getId()==id) return type;
            }
            return null;
        }
    }

    public enum ReprintFlag {
        NO(0);

        private final int id;
        ReprintFlag(int id){ this.id = id;}

        public int getId(){return id;}
    }
}
