declare variable $title as xs:string external;
declare variable $prices external;
<report title="{$title}">{
  for $o in /orders/order
  return <line id="{$o/@id}" cost="{$o/@qty * $prices/prices/price[@item = $o/@item]}"/>
}</report>
