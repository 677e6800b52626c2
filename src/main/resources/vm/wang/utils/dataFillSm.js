/* dataFillSm(tableName, fieldName): shows the fill-in description of a field. */
function dataFillSm(tableName, fieldName) {
	jes.get('getDataFillSm.ajax?f=*.S1111', { tableName: tableName, fieldName: fieldName }, function (s) {
		alert(fieldName + '：' + (s === undefined || s === null || s === '' ? '无' : s));
	});
}
