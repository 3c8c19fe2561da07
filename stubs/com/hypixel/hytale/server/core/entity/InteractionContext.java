// Stand-in for the game server: one use of an interaction by an entity.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InteractionContext {

    /** What the use reports back to the host; it ends Finished unless the interaction fails it. */
    public static class Status {
        public InteractionState state = InteractionState.Finished;
    }

    private final Status status = new Status();
    private final Ref<EntityStore> entity;

    public InteractionContext(Ref<EntityStore> entity) {
        this.entity = entity;
    }

    public Status getState() {
        return status;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }
}
