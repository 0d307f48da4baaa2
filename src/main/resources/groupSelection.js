/* GROUP_SELECTION (GroupField): a group or 0 and a password, as the JSON that requestGroup reads. */
angular.module('groupSelection', ['form']);
angular.module('index').requires.push('groupSelection');

angular.module('groupSelection').config(['formServiceProvider', function(formServiceProvider) {
    formServiceProvider.registerFieldType('GROUP_SELECTION', {
        module     : 'groupSelection',
        controller : 'groupSelectionController',
        template   : '<select ng-model="choice.id" ng-options="group.id as (group.name'
                   + ' || (\'GROUP_SELECTION.NO_GROUP\' | translate)) for group in groups"></select>'
                   + '<input type="password" ng-model="choice.password"'
                   + ' placeholder="{{\'GROUP_SELECTION.PASSWORD\' | translate}}">'
    });
}]);

angular.module('groupSelection').controller('groupSelectionController', ['$scope', '$window',
        function groupSelectionController($scope, $window) {
    $scope.groups = [{ id : 0 }].concat($scope.field.groups);
    $scope.choice = { id : 0, password : '' };
    $scope.$watch('choice', function(choice) {
        $scope.model = JSON.stringify({
            id         : choice.id,
            password   : choice.password,
            resolution : $window.innerWidth + 'x' + $window.innerHeight
        });
    }, true);
}]);
