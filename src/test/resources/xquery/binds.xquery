declare variable $title as xs:string external;
declare variable $item external;
declare variable $ids as xs:integer* external;
declare variable $factor as xs:decimal external;
<r title="{$title}" item="{$item//price[1]/@item}" n="{count($ids)}" total="{sum($ids) * $factor}"/>
