package com.briririo.smarthome.business.family.familyedit.scene;

import java.util.List;

/**
 * The progress of a scene execution: the state of the scene and of each of its actions.
 */
public class SceneExecuteCheckData {

    public static final Integer SCENE_STATUS_DOING = 0;
    public static final Integer SCENE_STATUS_SUCCESS = 1;
    public static final Integer SCENE_STATUS_PART = 2;
    public static final Integer SCENE_STATUS_FAIL = 3;

    private Integer sceneStatus;
    private List<ActionStatus> actionStatusList;

    public Integer getSceneStatus() {
        return sceneStatus;
    }

    public List<ActionStatus> getActionStatusList() {
        return actionStatusList;
    }

    /**
     * The state of one action of the scene.
     */
    public static class ActionStatus {

        public static final Integer ACTION_STATUS_DOING = 0;
        public static final Integer ACTION_STATUS_SUCCESS = 1;
        public static final Integer ACTION_STATUS_FAIL = 2;

        private String actionId;
        private Integer actionStatus;

        public String getActionId() {
            return actionId;
        }

        public Integer getActionStatus() {
            return actionStatus;
        }
    }
}
